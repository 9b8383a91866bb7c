package handlers;

import android.app.Activity;
import android.view.View;

/** The back arrow of the history screen: closes it. screen names the caller. */
public final class HistoryBackListener implements View.OnClickListener {
    public final Activity activity;
    public final int screen;

    public HistoryBackListener(Activity activity, int screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
