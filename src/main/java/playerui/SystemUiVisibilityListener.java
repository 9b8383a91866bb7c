package playerui;

import android.view.View;

import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;

/** Hides the system bars of the older player again whenever they come back. */
public class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final VideoPlayerActivity activity;

    public SystemUiVisibilityListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.onWindowFocusChanged(true);
        }
    }
}
