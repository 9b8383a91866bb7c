package lists;

import android.view.View;

import com.garvenix.orgss.Server_SM.Activity.List_Activity_SM;

/** Clicks on a site's category list. 12: retry hides the retry row and asks for the page again. */
public final class ListClickListener implements View.OnClickListener {
    public final List_Activity_SM activity;
    public final int type;

    public ListClickListener(List_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        activity.checkLayout.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.loadListPage();
    }
}
