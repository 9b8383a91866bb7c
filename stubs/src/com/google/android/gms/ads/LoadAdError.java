// Stand-in for Google Mobile Ads' LoadAdError: the error a load callback receives. The stand-in
// SDK never fills, so every load ends with one of these.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** Code of a request that was answered with no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String DOMAIN = "com.google.android.gms.ads";

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
