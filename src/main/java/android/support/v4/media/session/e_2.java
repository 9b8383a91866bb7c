/*
 * Receiving side of the b_2 callback: a Binder registered under the IMediaControllerCallback
 * descriptor that unparcels incoming calls in onTransact. H is final and created wrapping null, so
 * its get() returns null and the H checks below do not throw. Codes 1, 3 and 9 through 13 read
 * their arguments and return true. Codes 2, 4, 5, 6, 7 and 8 throw AssertionError, and every other
 * code goes to Binder.onTransact.
 */
package android.support.v4.media.session;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import s7.A_2;

public final class e_2 extends Binder implements b_2 {
    public final WeakReference H;

    public e_2() {
        // attachInterface must run here so that queryLocalInterface with this descriptor returns
        // this object in the same process.
        attachInterface(this, "android.support.v4.media.session.IMediaControllerCallback");
        this.H = new WeakReference<>(null);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void N4(PlaybackStateCompat playbackStateCompat) {
        if (this.H.get() != null) {
            throw new ClassCastException();
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 through 0xFFFFFF form the user transaction range, so only those parcels must
        // start with the interface token, while system codes such as the descriptor query skip the
        // check.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("android.support.v4.media.session.IMediaControllerCallback");
        }
        // interface descriptor query
        if (code == 1598968902) {
            reply.writeString("android.support.v4.media.session.IMediaControllerCallback");
            return true;
        }
        switch (code) {
            case 1:
                {
                    data.readString();
                    Bundle bundle = (Bundle) A_2.a(data, Bundle.CREATOR);
                    if (this.H.get() != null) {
                        throw new ClassCastException();
                    }
                    break;
                }
            case 2:
                throw new AssertionError();
            case 3:
                // Code 3 is the call a_2.N4 sends, and the state that A_2.a decodes from the
                // parcel is handed to this object's N4.
                N4((PlaybackStateCompat) A_2.a(data, PlaybackStateCompat.CREATOR));
                break;
            case 4:
                {
                    MediaMetadataCompat mediaMetadataCompat = (MediaMetadataCompat) A_2.a(data, MediaMetadataCompat.CREATOR);
                    throw new AssertionError();
                }
            case 5:
                {
                    data.createTypedArrayList(MediaSessionCompat$QueueItem.CREATOR);
                    throw new AssertionError();
                }
            case 6:
                {
                    CharSequence sequence = (CharSequence) A_2.a(data, TextUtils.CHAR_SEQUENCE_CREATOR);
                    throw new AssertionError();
                }
            case 7:
                {
                    Bundle bundle = (Bundle) A_2.a(data, Bundle.CREATOR);
                    throw new AssertionError();
                }
            case 8:
                {
                    ParcelableVolumeInfo info = (ParcelableVolumeInfo) A_2.a(data, ParcelableVolumeInfo.CREATOR);
                    throw new AssertionError();
                }
            case 9:
                {
                    data.readInt();
                    if (this.H.get() != null) {
                        throw new ClassCastException();
                    }
                    break;
                }
            case 10:
                {
                    data.readInt();
                    break;
                }
            case 11:
                {
                    data.readInt();
                    if (this.H.get() != null) {
                        throw new ClassCastException();
                    }
                    break;
                }
            case 12:
                {
                    data.readInt();
                    if (this.H.get() != null) {
                        throw new ClassCastException();
                    }
                    break;
                }
            case 13:
                if (this.H.get() != null) {
                    throw new ClassCastException();
                }
                break;
            default:
                // Unhandled codes, including anything above 13, fall back to Binder.onTransact,
                // which returns false for codes it does not recognise.
                return super.onTransact(code, data, reply, flags);
        }
        // Returning true tells the binder framework the call was handled; apart from the
        // descriptor query, no branch writes to reply, which is null for one-way calls.
        return true;
    }
}
