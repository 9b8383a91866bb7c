package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal request error, under the name the app's code uses: the
 * message of what ended the request and its error code.
 */
public final class Gw extends Exception {
    public final int code;

    public Gw(String message, int code) {
        super(message);
        this.code = code;
    }
}
