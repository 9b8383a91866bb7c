package listeners;

import android.view.View;

import com.garvenix.orgss.Server_JO.Activity.Episeod_Activity_JO;

/** Site JO's episode screen while its list loads (kind 0): the loader shows, the retry row hides. */
public final class LoadingRunnable implements Runnable {
    public final Episeod_Activity_JO owner;
    public final int type;

    public LoadingRunnable(Episeod_Activity_JO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        owner.progressBar.setVisibility(View.VISIBLE);
        owner.homeLayout.setVisibility(View.GONE);
    }
}
