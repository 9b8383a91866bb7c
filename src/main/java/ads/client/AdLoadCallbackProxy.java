/*
 * Sends code 1 with no payload for a successful load, and code 2 carrying the LayoutCallback for a
 * failure; AdLoadCallbackStub dispatches on the same two codes.
 */
package ads.client;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.Z4_2;

import ipc.BaseProxy;

public final class AdLoadCallbackProxy extends BaseProxy implements AdLoadCallback {
    @Override
    public final void onAdFailedToLoad(LayoutCallback LayoutCallback) {
        Parcel data = obtainData();
        // The argument goes into data before the transaction is sent; the stub reads it back with
        // LayoutCallback.CREATOR.
        Z4_2.c(data, LayoutCallback);
        sendTransaction(data, 2);
    }

    @Override
    public final void onAdLoaded() {
        sendTransaction(obtainData(), 1);
    }

    public AdLoadCallbackProxy(IBinder binder, String descriptor, int i) {
        super(binder, descriptor, i);
    }
}
