// Stand-in for Play services cast's RemoteMediaClient (no registry serves the cast SDK): the
// client of a cast session's media channel. The stand-in finds no device, so no session loads
// media and the client has none.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.Result;

public class RemoteMediaClient {
    /** The media loaded on the receiver: none, as no receiver is ever connected here. */
    public MediaInfo getMediaInfo() {
        return null;
    }

    /** No receiver plays anything, so the state is idle with no reason. */
    public int getPlayerState() {
        return com.google.android.gms.cast.MediaStatus.PLAYER_STATE_IDLE;
    }

    public int getIdleReason() {
        return com.google.android.gms.cast.MediaStatus.IDLE_REASON_NONE;
    }

    public long getApproximateStreamPosition() {
        return 0L;
    }

    public boolean isPlaying() {
        return getPlayerState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isBuffering() {
        return getPlayerState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /** Status callbacks from the receiver; with none connected they never fire. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    /** The outcome of a request on the media channel. */

    public interface MediaChannelResult extends Result {
    }

    /** Asks the receiver to load the media; with no receiver connected here nothing is loaded. */
    public void load(MediaInfo mediaInfo) {
    }
}
