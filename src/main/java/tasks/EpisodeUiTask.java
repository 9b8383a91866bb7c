/*
 * EpisodeTask posts this with type 0 through runOnUiThread after it fills the activity's items,
 * because the step touches views.
 */
package tasks;

import android.view.View;

import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;

import hc.SiteScreens;

/** Episeod_Activity_SM on the main thread. 0: its episodes are shown; 1: loading shows. */
public final class EpisodeUiTask implements Runnable {
    public final Episeod_Activity_SM activity;
    public final int type;

    public EpisodeUiTask(Episeod_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        Episeod_Activity_SM a = activity;
        // Type 1 only turns the loading animation on and leaves the list and the "none" text as
        // they are.
        if (type == 1) {
            a.loadingAnimation.setVisibility(View.VISIBLE);
            return;
        }
        // Any other type builds the list from the activity's items and keeps the adapter it
        // returns, replacing an earlier one.
        a.adapter = SiteScreens.showEpisodes(a, a.episodeRecycler, a.layoutManager, a.items);
    }
}
