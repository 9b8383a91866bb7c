package com.google.android.gms.internal.ads;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Stand-in for the ads SDK's internal connectivity flag, under the name the app's code uses: o is
 * whether a network is available.
 */
public final class Sc {
    public final AtomicBoolean o = new AtomicBoolean();
}
