package base;

import android.view.View;

import com.garvenix.orgss.Server_FH.Activity.List_Activity_FH;

/**
 * Retry button of the FH category grid: hides the retry row and asks again for the page that
 * failed, from the server the screen was opened for.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final Object owner;
    public final int type;

    public ActivityClickListener(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (owner instanceof List_Activity_FH) {
            List_Activity_FH a = (List_Activity_FH) owner;
            a.checkLayout.setVisibility(View.GONE);
            a.progressAnimation.setVisibility(View.VISIBLE);
            if (a.serverCheck.contains("1")) {
                a.loadFirstServer();
            } else {
                a.loadSecondServer();
            }
        }
        if (owner instanceof com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO) {
            // Server_Activity_BO: 0 the back arrow closes the screen; 1 retry hides the retry row
            // and loads the server list again (the sources already seen are forgotten).
            com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO a = (com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO) owner;
            if (type == 0) {
                a.finish();
            } else {
                a.checkLayout.setVisibility(View.GONE);
                synchronized (a.seenUrls) {
                    a.seenUrls.clear();
                }
                com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO.loadServerList(a);
            }
        }
    }
}
