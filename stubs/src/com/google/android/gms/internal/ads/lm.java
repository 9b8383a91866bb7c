package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal audio event runnable, under the name the app's code uses:
 * posted to the listener's handler, kind 15 tells the listener that a track was released.
 */
public final class lm implements Runnable {
    private final Lq listener;
    private final int kind;
    private final Object config;

    public lm(Lq listener, int kind, Object config) {
        this.listener = listener;
        this.kind = kind;
        this.config = config;
    }

    @Override
    public void run() {
        if (kind == 15) listener.onAudioTrackReleased(config);
    }
}
