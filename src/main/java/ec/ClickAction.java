package ec;

import android.view.View;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;

/**
 * Buttons of Server_Activity_BN. 0: back closes the screen; 1: retry starts the load again.
 */
public final class ClickAction implements View.OnClickListener {
    public final Server_Activity_BN activity;
    public final int type;

    public ClickAction(Server_Activity_BN activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (type == 0) {
            activity.finish();
        } else {
            activity.checkLayout.setVisibility(View.GONE);
            Server_Activity_BN.startLoading(activity);
        }
    }
}
