package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.LoadAdError;

/*
 * Stand-in for the interstitial ad loader of the ads SDK's internals, under the name the app's code uses. Ads are not
 * rebuilt: a load is never filled, and its callback hears onAdFailedToLoad on the main thread.
 */
public final class v9 {
    private final Context context;
    private final String adUnitId;

    public v9(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void f(Object params, final AdLoadCallback<?> callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(
                new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad to show.", LoadAdError.DOMAIN)));
    }
}
