/*
 * Type 0 closes Server_Activity_SM; any other type hides its checkLayout and asks for the server
 * list again through loadServerList.
 */
package pe;

import android.view.View;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

/** Clicks on Server_Activity_SM. 0: back closes the screen; 1: retry asks for the servers again. */
public final class ClickListener implements View.OnClickListener {
    public final Server_Activity_SM activity;
    public final int type;

    public ClickListener(Server_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (type == 0) {
            activity.finish();
        } else {
            // checkLayout is hidden before the reload starts, so it is off the screen while the
            // list is being asked for.
            activity.checkLayout.setVisibility(View.GONE);
            Server_Activity_SM.loadServerList(activity);
        }
    }
}
