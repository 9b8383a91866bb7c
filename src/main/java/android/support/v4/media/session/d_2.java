/*
 * Binder interface listing the operations a media controller may request. They include transport
 * commands such as next, previous and stop, getters for metadata, playback state, volume info and
 * extras, and several calls that take a String with a Bundle. T0 and k3 take a b_2 callback, the
 * type that a_2 and e_2 implement, and c_2 implements every method.
 */
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.view.KeyEvent;

public interface d_2 extends IInterface {
    String A4();

    void F();

    void F3(long l);

    void G();

    void G3(String s, Bundle bundle);

    void H1(MediaDescriptionCompat description);

    void H2(String s, Bundle bundle, MediaSessionCompat$ResultReceiverWrapper wrapper);

    boolean I1();

    void J2();

    void J3(int i, int i1);

    void K0(String s, Bundle bundle);

    void M1(MediaDescriptionCompat description);

    void M2(int i, int i1);

    ParcelableVolumeInfo P3();

    PlaybackStateCompat Q();

    void R3();

    PendingIntent S1();

    Bundle S3();

    /**
     * T0 and k3 share one signature, so any b_2 binder, such as an e_2, fits either.
     */
    void T0(b_2 callback);

    int T1();

    void U2();

    void U4(float f);

    void V();

    void V0(RatingCompat rating, Bundle bundle);

    void V1(int i);

    void Y1();

    CharSequence Y2();

    void Y3(Uri uri, Bundle bundle);

    void Z(int i);

    void Z0(MediaDescriptionCompat description, int i);

    boolean Z4(KeyEvent event);

    void c2(String s, Bundle bundle);

    void e2();

    String g1();

    long h0();

    MediaMetadataCompat h3();

    int i0();

    void i3(String s, Bundle bundle);

    Bundle j3();

    void k3(b_2 callback);

    void l0(long l);

    void l1(boolean z);

    void m1(RatingCompat rating);

    void m4(int i);

    void next();

    void previous();

    void q1(Uri uri, Bundle bundle);

    void s3(String s, Bundle bundle);

    void stop();
}
