/*
 * Receives video-controller calls over a binder and turns each transaction code into a call on the
 * abstract VideoController methods that a subclass supplies, then writes any result back into the
 * reply parcel. asInterface is the entry point for the calling side. It returns the in-process
 * implementation when the binder has one, and otherwise wraps the binder in a
 * VideoControllerProxy. Both directions key on the same descriptor string, so the one passed to
 * the superclass constructor and the one queried in asInterface must stay identical.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.Y4_2;
import com.google.android.gms.internal.ads.Z4_2;

public abstract class VideoControllerStub extends Y4_2 implements VideoController {
    public VideoControllerStub() {
        super("com.google.android.gms.ads.internal.client.IVideoController");
    }

    /**
     * Returns null for a null binder. A binder in the same process answers queryLocalInterface
     * with its own VideoController, which is returned as is, so only cross-process binders get a
     * new proxy.
     */
    public static VideoController asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IVideoController");
        return queryLocalInterface instanceof VideoController ? (VideoController) queryLocalInterface : new VideoControllerProxy(iBinder);
    }

    // Dispatches an incoming binder transaction by its code.
    @Override
    public final boolean a5(int code, Parcel data, Parcel reply) throws RemoteException {
        // Every handled code writes the no-exception header before any result value, because the
        // caller reads that header first. An unknown code returns false and leaves reply
        // untouched.
        switch (code) {
            case 1: {
                play();
                reply.writeNoException();
                return true;
            }
            case 2: {
                pause();
                reply.writeNoException();
                return true;
            }
            case 3: {
                // The flag is read out of data before Z4_2.b(data) runs, and only after both steps
                // is setMuted called.
                boolean mute = Z4_2.f(data);
                Z4_2.b(data);
                setMuted(mute);
                reply.writeNoException();
                return true;
            }
            case 4: {
                boolean muted = isMuted();
                reply.writeNoException();
                // Booleans go back as an int, 1 for true and 0 for false; codes 10 and 12 use the
                // same encoding.
                reply.writeInt(muted ? 1 : 0);
                return true;
            }
            case 5: {
                int pb = getPlaybackState();
                reply.writeNoException();
                reply.writeInt(pb);
                return true;
            }
            case 6: {
                float ct = getCurrentTime();
                reply.writeNoException();
                reply.writeFloat(ct);
                return true;
            }
            case 7: {
                float ctd = getDuration();
                reply.writeNoException();
                reply.writeFloat(ctd);
                return true;
            }
            case 8: {
                // A null binder becomes a null callbacks argument. A local object of the proxy
                // type is reused, and any other binder is wrapped in a new
                // VideoLifecycleCallbacksProxy.
                IBinder binder = data.readStrongBinder();
                VideoLifecycleCallbacksProxy videoLifecycleCallbacksProxy;
                if (binder == null) {
                    videoLifecycleCallbacksProxy = null;
                } else {
                    IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IVideoLifecycleCallbacks");
                    videoLifecycleCallbacksProxy = queryLocalInterface instanceof VideoLifecycleCallbacksProxy ? (VideoLifecycleCallbacksProxy) queryLocalInterface : new VideoLifecycleCallbacksProxy(binder);
                }
                Z4_2.b(data);
                setVideoLifecycleCallbacks(videoLifecycleCallbacksProxy);
                reply.writeNoException();
                return true;
            }
            case 9: {
                float ar = getAspectRatio();
                reply.writeNoException();
                reply.writeFloat(ar);
                return true;
            }
            case 10: {
                boolean ce = isCustomControlsEnabled();
                reply.writeNoException();
                reply.writeInt(ce ? 1 : 0);
                return true;
            }
            case 11: {
                VideoLifecycleCallbacksProxy videoLifecycleCallbacks = getVideoLifecycleCallbacks();
                reply.writeNoException();
                Z4_2.e(reply, videoLifecycleCallbacks);
                return true;
            }
            case 12: {
                boolean ce2 = isClickToExpandEnabled();
                reply.writeNoException();
                reply.writeInt(ce2 ? 1 : 0);
                return true;
            }
            case 13: {
                stop();
                reply.writeNoException();
                return true;
            }
        }
        return false;
    }
}
