package ec;

import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;

import android.app.Activity;
import android.view.View;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;
import com.garvenix.orgss.Server_HB.Activity.Server_Activity_HB;
import com.garvenix.orgss.Server_YO.Activity.Server_Activity_YO;

/**
 * Buttons of the site server screens. 0: back closes the screen; 1: retry starts the load again.
 */
public final class ClickAction implements View.OnClickListener {
    public final Activity activity;
    public final int type;

    public ClickAction(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (type == 0) {
            activity.finish();
            return;
        }
        activity.findViewById(com.garvenix.orgss.R.id.linear_check).setVisibility(View.GONE);
        if (activity instanceof Server_Activity_PM) {
            Server_Activity_PM.loadServerJson((Server_Activity_PM) activity);
        } else if (activity instanceof Server_Activity_BN) {
            Server_Activity_BN.startLoading((Server_Activity_BN) activity);
        } else if (activity instanceof Server_Activity_FO) {
            Server_Activity_FO.loadServers((Server_Activity_FO) activity);
        } else if (activity instanceof Server_Activity_HB) {
            Server_Activity_HB.loadServers((Server_Activity_HB) activity);
        } else if (activity instanceof com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) {
            ((com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) activity).showLoading();
        } else if (activity instanceof com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) {
            com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS.loadServers((com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) activity);
        } else if (activity instanceof com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) {
            com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV.loadServerList((com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) activity);
        } else if (activity instanceof com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO) {
            com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO.loadQualities((com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO) activity);
        } else if (activity instanceof Server_Activity_YO) {
            Server_Activity_YO.loadServers((Server_Activity_YO) activity);
        }
    }
}
