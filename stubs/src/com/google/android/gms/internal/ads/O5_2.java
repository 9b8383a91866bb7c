package com.google.android.gms.internal.ads;

import java.io.InputStream;
import java.io.PushbackInputStream;

/*
 * Stand-in for the ads SDK's internal cache entry stream, under the name the app's code uses: a
 * stream over the entry that can push back a byte read ahead, tied to the fetch it came from.
 */
public final class O5_2 extends PushbackInputStream {
    public final cq fetcher;

    public O5_2(cq fetcher, InputStream in) {
        super(in);
        this.fetcher = fetcher;
    }
}
