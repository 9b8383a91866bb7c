package servercallbacks;

import android.view.View;

import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

/** Buttons of Site SO's server screen. 0: back closes the screen; 1: retry loads the server list again. */
public final class ClickHandler implements View.OnClickListener {
    public final Server_Activity_SO activity;
    public final int type;

    public ClickHandler(Server_Activity_SO activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (type == 0) {
            activity.finish();
            return;
        }
        activity.checkLayout.setVisibility(View.GONE);
        Server_Activity_SO.loadServerList(activity);
    }
}
