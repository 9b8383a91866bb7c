/*
 * Sends video lifecycle events to a remote callbacks binder, one transaction per event with an
 * empty argument parcel.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BaseProxy;

public final class VideoLifecycleCallbacksProxy extends BaseProxy implements IInterface {
    public VideoLifecycleCallbacksProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IVideoLifecycleCallbacks", 3);
    }

    /**
     * Events are told apart only by transaction code: end sends 4, start sends 1 and mute change
     * sends 3.
     */
    public final void onVideoEnd() {
        sendTransaction(obtainData(), 4);
    }

    public final void onVideoStart() {
        sendTransaction(obtainData(), 1);
    }

    public final void onVideoMuteChanged() {
        sendTransaction(obtainData(), 3);
    }
}
