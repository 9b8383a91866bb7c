/*
 * Keeps the activity's progressView in step with the player's state: it is visible only while
 * buffering and hidden in every other state. On a playback error it also hides the progress and
 * shows the error code's name in a short toast.
 */
package playerui;

import android.view.View;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;

/** The older player's state: the progress shows while buffering; a failed source is told. */
public class PlayerEventListener implements Player.Listener {
    public final VideoPlayerActivity activity;

    public PlayerEventListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        activity.progressView.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        activity.progressView.setVisibility(View.GONE);
        Toast.makeText(activity, error.getErrorCodeName(), Toast.LENGTH_SHORT).show();
    }
}
