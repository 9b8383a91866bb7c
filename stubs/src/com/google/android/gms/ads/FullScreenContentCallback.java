// Stand-in for Google Mobile Ads' FullScreenContentCallback: told when a full-screen ad (app-open,
// interstitial, rewarded) shows, fails to show or is dismissed. The stand-in SDK never fills, so
// no full-screen ad ever reaches these calls.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
