package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal audio sink listener, under the name the app's code uses:
 * told when an audio track has been released, with the configuration it was made for.
 */
public interface Lq {
    void onAudioTrackReleased(Object config);
}
