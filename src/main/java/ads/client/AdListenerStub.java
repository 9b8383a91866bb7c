/*
 * Maps AdListener transaction codes 1 to 9 onto the listener callbacks a subclass implements;
 * codes 2 and 8 read their argument from data before Z4_2.b(data) and before the callback runs.
 */
package ads.client;

import android.os.Parcel;

import com.google.android.gms.internal.ads.Y4_2;
import com.google.android.gms.internal.ads.Z4_2;

public abstract class AdListenerStub extends Y4_2 implements AdListener {
    public AdListenerStub() {
        super("com.google.android.gms.ads.internal.client.IAdListener");
    }

    @Override
    public final boolean a5(int code, Parcel data, Parcel reply) {
        switch (code) {
            case 1:
                onAdClicked();
                break;
            case 2: {
                int errorCode = data.readInt();
                Z4_2.b(data);
                onAdFailedToLoad(errorCode);
                break;
            }
            case 3:
                // Code 3 is accepted and acknowledged like the others but calls no listener
                // method.
                break;
            case 4:
                onAdClosed();
                break;
            case 5:
                onAdOpened();
                break;
            case 6:
                onAdImpression();
                break;
            case 7:
                onAdLeftApplication();
                break;
            case 8: {
                LayoutCallback errorCode = (LayoutCallback) Z4_2.a(data, LayoutCallback.CREATOR);
                Z4_2.b(data);
                onAdMetadataChanged(errorCode);
                break;
            }
            case 9:
                onAdSwipeGestureClicked();
                break;
            // Unrecognized codes return false before writeNoException, so nothing is written to
            // reply.
            default:
                return false;
        }
        // This step is shared by every handled code: the no-exception header is written only after
        // the callback has returned.
        reply.writeNoException();
        return true;
    }
}
