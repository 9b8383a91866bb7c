package com.google.android.gms.internal.ads;

import android.net.NetworkCapabilities;

/*
 * Stand-in for the ads SDK's internal holder of the current network's capabilities, under the name
 * the app's code uses: I is the latest capabilities, or null once the network is lost.
 */
public final class r4 {
    public NetworkCapabilities I;
}
