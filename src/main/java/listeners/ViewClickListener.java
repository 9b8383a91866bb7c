package listeners;

import android.view.View;

import com.garvenix.orgss.Server_JO.Activity.Episeod_Activity_JO;

/** Retry button of Site JO's episode screen (kind 1): the episode list is asked for again. */
public final class ViewClickListener implements View.OnClickListener {
    public final Episeod_Activity_JO owner;
    public final int type;

    public ViewClickListener(Episeod_Activity_JO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        owner.episodes.clear();
        owner.loadEpisodes(owner.finalPageUrl);
    }
}
