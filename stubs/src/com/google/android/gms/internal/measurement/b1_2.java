package com.google.android.gms.internal.measurement;

import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the measurement SDK's raw event message, under the name the app's code uses (the
 * served SDK is not on any registry here). It holds an event's name, timestamp and encoded
 * parameters: F and G set the name and the timestamp, u() answers the timestamp in milliseconds
 * and k() the event's serialized size in bytes.
 */
public final class b1_2 {
    private String name = "";
    private long timestampMillis;
    private byte[] params = new byte[0];

    public void F(String name) {
        this.name = name == null ? "" : name;
    }

    public void G(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    public void setParams(byte[] params) {
        this.params = params == null ? new byte[0] : params.clone();
    }

    public long u() {
        return timestampMillis;
    }

    /** The serialized size: the UTF-8 name, the 8-byte timestamp and the encoded parameters. */
    public int k() {
        return name.getBytes(StandardCharsets.UTF_8).length + 8 + params.length;
    }
}
