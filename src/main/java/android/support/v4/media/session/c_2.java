/*
 * Implements d_2 over the IBinder kept in H. asBinder returns that field as it stands, so it is
 * null until someone assigns it. Every other method executes throw null, which raises
 * NullPointerException without reading its arguments or touching H. Callers can therefore reach
 * only asBinder without an exception.
 */
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.view.KeyEvent;

public final class c_2 implements d_2 {
    /**
     * H is public and non-final, and no constructor assigns it, so whoever creates this object
     * must set the binder afterwards.
     */
    public IBinder H;

    @Override
    public final IBinder asBinder() {
        return this.H;
    }

    /**
     * The b_2 callback passed here, for example an e_2, is neither stored nor forwarded.
     */
    @Override
    public final void T0(b_2 callback) {
        throw null;
    }

    @Override
    public final MediaMetadataCompat h3() {
        throw null;
    }

    @Override
    public final String A4() {
        throw null;
    }

    @Override
    public final void F() {
        throw null;
    }

    @Override
    public final void F3(long l) {
        throw null;
    }

    @Override
    public final void G() {
        throw null;
    }

    @Override
    public final void G3(String s, Bundle bundle) {
        throw null;
    }

    @Override
    public final void H1(MediaDescriptionCompat description) {
        throw null;
    }

    @Override
    public final void H2(String s, Bundle bundle, MediaSessionCompat$ResultReceiverWrapper wrapper) {
        throw null;
    }

    /**
     * No boolean is ever produced, so the caller sees a NullPointerException rather than false.
     */
    @Override
    public final boolean I1() {
        throw null;
    }

    @Override
    public final void J2() {
        throw null;
    }

    @Override
    public final void J3(int i, int i1) {
        throw null;
    }

    @Override
    public final void K0(String s, Bundle bundle) {
        throw null;
    }

    @Override
    public final void M1(MediaDescriptionCompat description) {
        throw null;
    }

    @Override
    public final void M2(int i, int i1) {
        throw null;
    }

    @Override
    public final ParcelableVolumeInfo P3() {
        throw null;
    }

    @Override
    public final PlaybackStateCompat Q() {
        throw null;
    }

    @Override
    public final void R3() {
        throw null;
    }

    @Override
    public final PendingIntent S1() {
        throw null;
    }

    @Override
    public final Bundle S3() {
        throw null;
    }

    @Override
    public final int T1() {
        throw null;
    }

    @Override
    public final void U2() {
        throw null;
    }

    @Override
    public final void U4(float f) {
        throw null;
    }

    @Override
    public final void V() {
        throw null;
    }

    @Override
    public final void V0(RatingCompat rating, Bundle bundle) {
        throw null;
    }

    @Override
    public final void V1(int i) {
        throw null;
    }

    @Override
    public final void Y1() {
        throw null;
    }

    @Override
    public final CharSequence Y2() {
        throw null;
    }

    @Override
    public final void Y3(Uri uri, Bundle bundle) {
        throw null;
    }

    @Override
    public final void Z(int i) {
        throw null;
    }

    @Override
    public final void Z0(MediaDescriptionCompat description, int i) {
        throw null;
    }

    /**
     * The KeyEvent is never inspected, and no true or false comes back.
     */
    @Override
    public final boolean Z4(KeyEvent event) {
        throw null;
    }

    @Override
    public final void c2(String s, Bundle bundle) {
        throw null;
    }

    @Override
    public final void e2() {
        throw null;
    }

    @Override
    public final String g1() {
        throw null;
    }

    @Override
    public final long h0() {
        throw null;
    }

    @Override
    public final int i0() {
        throw null;
    }

    @Override
    public final void i3(String s, Bundle bundle) {
        throw null;
    }

    @Override
    public final Bundle j3() {
        throw null;
    }

    /**
     * Like T0, this takes a b_2 callback and keeps no reference to it.
     */
    @Override
    public final void k3(b_2 callback) {
        throw null;
    }

    @Override
    public final void l0(long l) {
        throw null;
    }

    @Override
    public final void l1(boolean z) {
        throw null;
    }

    @Override
    public final void m1(RatingCompat rating) {
        throw null;
    }

    @Override
    public final void m4(int i) {
        throw null;
    }

    @Override
    public final void next() {
        throw null;
    }

    @Override
    public final void previous() {
        throw null;
    }

    @Override
    public final void q1(Uri uri, Bundle bundle) {
        throw null;
    }

    @Override
    public final void s3(String s, Bundle bundle) {
        throw null;
    }

    @Override
    public final void stop() {
        throw null;
    }
}
