package com.google.android.gms.internal.ads;

/*
 * Stand-in for a callback of the ads SDK's internals, under the name the app's code uses: told of
 * an ad result, or of the error that ended the request.
 */
public interface os {
    void b(Object result);

    void y(Throwable error);
}
