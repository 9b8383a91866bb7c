package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal connection to the cache service, under the name the app's
 * code uses: u is the connected service (null while none), E whether the secure channel is used.
 */
public class J5_2 {
    private volatile Object service;
    private final boolean secure;

    public J5_2(boolean secure) {
        this.secure = secure;
    }

    public void connected(Object service) {
        this.service = service;
    }

    public Object u() {
        return service;
    }

    public boolean E() {
        return secure;
    }
}
