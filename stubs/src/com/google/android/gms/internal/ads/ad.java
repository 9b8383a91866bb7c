package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal settable result, under the name the app's code uses: a
 * completes it with a value, b fails it.
 */
public interface ad {
    void a(Object value);

    void b(Throwable error);
}
