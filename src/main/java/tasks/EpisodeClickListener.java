/*
 * One listener class serves both buttons, and the type given when it is built chooses which.
 */
package tasks;

import android.view.View;

import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;

/** Clicks on Episeod_Activity_SM. 0: back closes the screen; 1: retry builds it again. */
public final class EpisodeClickListener implements View.OnClickListener {
    public final Episeod_Activity_SM activity;
    public final int type;

    public EpisodeClickListener(Episeod_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        // Any type other than 0 counts as retry: recreate rebuilds the activity from creation.
        if (type == 0) {
            activity.finish();
        } else {
            activity.recreate();
        }
    }
}
