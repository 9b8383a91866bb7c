package helpers;

import android.view.View;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;

import hc.SiteScreens;

/**
 * UI steps of Server_Activity_BO: kind 0 (the config is set) loads the server list; kind 2 shows
 * the sources found so far.
 */
public final class UiTask implements Runnable {
    public final Server_Activity_BO owner;
    public final int type;

    public UiTask(Server_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 0) {
            Server_Activity_BO.loadServerList(owner);
        } else {
            owner.loadingAnimation.setVisibility(View.GONE);
            SiteScreens.showServers(owner, owner.serverRecycler, owner.serverEntries);
        }
    }
}
