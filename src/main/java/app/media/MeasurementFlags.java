/*
 * The measurement engine's tunable values. No flag service runs here: a flag answers the system
 * property measurement.flag.<key>, else its default.
 */
package app.media;

public final class MeasurementFlags {
    public static final Flag UPLOAD_BATCH_LIMIT = new Flag("upload_batch_limit", 10);
    public static final Flag UPLOAD_MAX_RETRIES = new Flag("upload_max_retries", 6);
    public static final Flag UPLOAD_RETRY_BASE_MILLIS = new Flag("upload_retry_base_millis", 1000L);
    public static final Flag UPLOAD_RETRY_MAX_MILLIS = new Flag("upload_retry_max_millis", 3_600_000L);
    public static final Flag CLEAR_EMPTY_DEFAULT_PARAMS = new Flag("clear_empty_default_params", Boolean.TRUE);

    private MeasurementFlags() {
    }

    public static final class Flag {
        public final String key;
        private final Object defaultValue;

        Flag(String key, Object defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /** The value for an app (null: the process-wide value). */
        public Object get(String appId) {
            String set = System.getProperty("measurement.flag." + key);
            if (set == null) return defaultValue;
            if (defaultValue instanceof Integer) return Integer.valueOf(set);
            if (defaultValue instanceof Long) return Long.valueOf(set);
            if (defaultValue instanceof Boolean) return Boolean.valueOf(set);
            return set;
        }
    }
}
