/*
 * Proxy that sends a PlaybackStateCompat across the binder in H as transaction code 3, the code
 * e_2.onTransact decodes and passes to its own N4.
 */
package android.support.v4.media.session;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class a_2 implements b_2 {
    public IBinder H;

    @Override
    public final IBinder asBinder() {
        return this.H;
    }

    @Override
    public final void N4(PlaybackStateCompat playbackStateCompat) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("android.support.v4.media.session.IMediaControllerCallback");
            if (playbackStateCompat != null) {
                // A leading 1 or 0 tells the receiver whether a state follows, so null sends only
                // the 0.
                obtain.writeInt(1);
                playbackStateCompat.writeToParcel(obtain, 0);
            } else {
                obtain.writeInt(0);
            }
            // Flag 1 is FLAG_ONEWAY, so no reply parcel is given and transact does not wait for
            // the receiver.
            this.H.transact(3, obtain, null, 1);
        } finally {
            obtain.recycle();
        }
    }
}
