package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal network state, under the name the app's code uses: b records
 * whether the device is online.
 */
public final class qr {
    private volatile boolean online;

    public static void b(qr state, boolean online) {
        state.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
