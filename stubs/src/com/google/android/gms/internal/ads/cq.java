package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal cache entry fetcher, under the name the app's code uses: K
 * is the channel the fetch holds open, released when the fetch fails.
 */
public class cq {
    public Object K;

    public cq(Object channel) {
        this.K = channel;
    }
}
