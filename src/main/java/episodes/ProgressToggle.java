package episodes;

import android.view.View;

import com.garvenix.orgss.Server_PO.Activity.Episeod_Activity_PO;

/** Episeod_Activity_PO's loading indicator: kind 0 hides it (the seasons are shown), kind 1 shows it (a page is asked for). */
public final class ProgressToggle implements Runnable {
    public final Episeod_Activity_PO activity;
    public final int kind;

    public ProgressToggle(Episeod_Activity_PO activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.progressBar.setVisibility(kind == 1 ? View.VISIBLE : View.GONE);
    }
}
