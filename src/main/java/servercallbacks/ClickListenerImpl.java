package servercallbacks;

import android.view.View;

import com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO;

/** Buttons of Site JO's server screen. 0: back closes the screen; 1: retry loads the servers again. */
public final class ClickListenerImpl implements View.OnClickListener {
    public final Server_Activity_JO activity;
    public final int type;

    public ClickListenerImpl(Server_Activity_JO activity, int type) {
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
        Server_Activity_JO.loadServers(activity);
    }
}
