package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal ad request, under the name the app's code uses: n1 ends it
 * with the ad result the loader handed back.
 */
public class oi extends GB {
    public void n1(Object result) {
        complete(result);
    }
}
