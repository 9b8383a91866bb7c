package com.google.android.gms.internal.measurement;

/*
 * Stand-in for the measurement SDK's phenotype flag. No phenotype service runs here, so b() answers
 * the value set in the system property "measurement.flag.<key>", read as the type of the default,
 * or else the default itself.
 */
public final class FlagValue {
    private final String key;
    private final Object defaultValue;

    public FlagValue(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Object b() {
        String set = System.getProperty("measurement.flag." + key);
        if (set == null) return defaultValue;
        if (defaultValue instanceof Boolean) return Boolean.valueOf(set);
        if (defaultValue instanceof Long) return Long.valueOf(set);
        if (defaultValue instanceof Double) return Double.valueOf(set);
        return set;
    }
}
