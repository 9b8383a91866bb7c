/*
 * Callbacks for ad playback state changes, progress and seeks, in milliseconds.
 */
package app.ads;

public interface AdPlaybackListener {
    void onPlay();

    void onReady();

    void onBuffer();

    void onEnded();

    void onStop();

    void onProgress(int currentMs);

    void onSeek(int fromMs, int toMs);

}
