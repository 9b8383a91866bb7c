// Stand-in for Google Mobile Ads' AdListener: told, on the main thread, what happened to a banner or
// native load. The stand-in SDK never fills, so onAdFailedToLoad is the call it makes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
