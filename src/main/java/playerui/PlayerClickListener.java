/*
 * Each instance serves one button, chosen by mode. Speed and resize step through fixed cycles from
 * the activity's or view's current value. Lock flips a flag kept on this listener. Sources and
 * back both close the activity.
 */
package playerui;

import android.view.View;

import androidx.media3.ui.AspectRatioFrameLayout;

import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;

/**
 * The older player's buttons, one mode each: 1 playback speed, 2 lock, 3 sources (back to the
 * server list), 4 back, 5 resize; 0 shows the controls again.
 */
public class PlayerClickListener implements View.OnClickListener {
    /**
     * Cycle order for the speed button; after 0.75 it wraps back to 1.
     */
    private static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f, 0.5f, 0.75f};
    private static final int[] RESIZE_MODES = {AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};

    public final VideoPlayerActivity activity;
    public final int mode;
    /**
     * This flag lives on the listener, not on the activity, so only the lock button's own instance
     * tracks it.
     */
    private boolean locked;

    public PlayerClickListener(VideoPlayerActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        VideoPlayerActivity a = activity;
        switch (mode) {
            case 1: {
                // A stored speed of 0 counts as 1x. At 1.5 the loop matches index 2 and gives next
                // 3, so the speed becomes 2; a speed not in SPEEDS leaves next at 0, which is 1x.
                float speed = a.playbackSpeed == 0 ? 1f : a.playbackSpeed;
                int next = 0;
                for (int i = 0; i < SPEEDS.length; i++) {
                    if (SPEEDS[i] == speed) next = (i + 1) % SPEEDS.length;
                }
                a.playbackSpeed = SPEEDS[next];
                if (a.player != null) a.player.setPlaybackSpeed(a.playbackSpeed);
                a.speedText.setText(a.playbackSpeed + "x");
                break;
            }
            case 2:
                locked = !locked;
                // While locked, the controller is disabled, so taps do not bring the controls back
                // until the lock button is pressed again.
                a.playerView.setUseController(!locked);
                if (locked) a.playerView.hideController();
                break;
            case 3:
            case 4:
                a.finish();
                break;
            case 5: {
                int current = a.playerView.getResizeMode();
                int next = 0;
                // Same search as for speed: FIT goes to FILL, FILL to ZOOM and ZOOM back to FIT; a
                // mode not in the list goes to FIT.
                for (int i = 0; i < RESIZE_MODES.length; i++) {
                    if (RESIZE_MODES[i] == current) next = (i + 1) % RESIZE_MODES.length;
                }
                a.playerView.setResizeMode(RESIZE_MODES[next]);
                break;
            }
            default:
                a.playerView.showController();
                break;
        }
    }
}
