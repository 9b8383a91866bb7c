package O4;

/*
 * Stand-in for the measurement SDK's config flag (the SDK is served by no registry here). No
 * config service runs, so a(packageName) answers the value set in the system property
 * "measurement.config.<key>", read as the type of the default, or else the default itself.
 */
public final class ConfigFlag {
    private final String key;
    private final Object defaultValue;

    public ConfigFlag(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Object a(String packageName) {
        String set = System.getProperty("measurement.config." + key);
        if (set == null) return defaultValue;
        if (defaultValue instanceof Boolean) return Boolean.valueOf(set);
        if (defaultValue instanceof Integer) return Integer.valueOf(set);
        if (defaultValue instanceof Long) return Long.valueOf(set);
        return set;
    }
}
