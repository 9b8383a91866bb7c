package com.google.android.gms.internal.ads;

import java.io.InputStream;

/*
 * Stand-in for the ads SDK's internal cache entry, under the name the app's code uses: the stream
 * over its contents and the metadata the cache service returned with it.
 */
public final class P5_2 {
    public final InputStream input;
    public final boolean hit;
    public final long length;
    public final boolean background;
    public final long storedAt;

    public P5_2(InputStream input, boolean hit, long length, boolean background, long storedAt) {
        this.input = input;
        this.hit = hit;
        this.length = length;
        this.background = background;
        this.storedAt = storedAt;
    }
}
