package com.google.android.gms.internal.ads;

import android.os.IBinder;
import app.binder.BinderProxy;

/*
 * Stand-in for the ads SDK's internal cache service interface, under the name the app's code uses:
 * code 1 asks for a cache entry, code 2 for one over the secure channel.
 */
public final class L5_2 extends BinderProxy {
    public static final String DESCRIPTOR = "com.google.android.gms.ads.internal.cache.ICacheService";

    public L5_2(IBinder remote) {
        super(remote, DESCRIPTOR);
    }
}
