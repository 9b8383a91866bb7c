package pe;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

import hc.SiteScreens;

/**
 * Server_Activity_SM on the main thread. 0: the settings are in, the server list is asked for;
 * 2: the sources found so far are shown.
 */
public final class UiTask implements Runnable {
    public final Server_Activity_SM activity;
    public final int type;

    public UiTask(Server_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 0) {
            Server_Activity_SM.loadServerList(activity);
        } else {
            SiteScreens.showServers(activity, activity.videoList, activity.serverList);
        }
    }
}
