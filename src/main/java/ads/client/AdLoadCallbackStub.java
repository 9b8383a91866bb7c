/*
 * Receives ad-load callback transactions. Code 1 goes to onAdLoaded, and code 2 goes to
 * onAdFailedToLoad after its LayoutCallback argument is read with the CREATOR and Z4_2.b(data) has
 * run. Any other code returns false without touching reply.
 */
package ads.client;

import android.os.Parcel;

import com.google.android.gms.internal.ads.Y4_2;
import com.google.android.gms.internal.ads.Z4_2;

public abstract class AdLoadCallbackStub extends Y4_2 implements AdLoadCallback {
    public AdLoadCallbackStub() {
        super("com.google.android.gms.ads.internal.client.IAdLoadCallback");
    }

    @Override
    public final boolean a5(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 1:
                onAdLoaded();
                reply.writeNoException();
                return true;
            case 2: {
                LayoutCallback layoutCallback = (LayoutCallback) Z4_2.a(data, LayoutCallback.CREATOR);
                Z4_2.b(data);
                onAdFailedToLoad(layoutCallback);
                reply.writeNoException();
                return true;
            }
        }
        return false;
    }
}
