/*
 * Binder interface with a single call, N4, that delivers a PlaybackStateCompat, which may be null.
 */
package android.support.v4.media.session;

import android.os.IInterface;
import android.os.RemoteException;

public interface b_2 extends IInterface {
    void N4(PlaybackStateCompat playbackStateCompat) throws RemoteException;
}
