package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal mediation initialization callback, under the name the app's
 * code uses: an adapter reports that it initialized, or why it could not.
 */
public interface Mc {
    void onInitializationSucceeded();

    void onInitializationFailed(String error);
}
