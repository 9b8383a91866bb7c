package com.google.android.gms.internal.ads;

/*
 * Stand-in for a load listener of the ads SDK's internals, under the name the app's code uses:
 * told of a load's time or its error, and reset or released with its owner.
 */
public interface Mv {
    void c(int code, long startMillis);

    void s(long startMillis, String message, int code);

    void reset();

    void release();
}
