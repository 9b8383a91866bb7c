package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal flag table, under the name the app's code uses. No flag
 * service runs here: a flag answers the system property ads.flag.<key>, else its default.
 */
public final class Y6_2 {
    /** Whether an overlay's message is dropped instead of kept for the next event. */
    public static final Y6_2 bb = new Y6_2("overlay_drop_message", Boolean.FALSE);

    public final String key;
    public final Boolean defaultValue;

    public Y6_2(String key, Boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Object read() {
        String value = System.getProperty("ads.flag." + key);
        return value == null ? defaultValue : Boolean.valueOf(value);
    }
}
