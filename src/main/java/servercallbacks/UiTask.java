package servercallbacks;

import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

import hc.SiteScreens;

/**
 * UI steps of Site SO's server screen. 1: the settings are in, so the server list is loaded; any
 * other (3 as sources come in, 0 once all were sent out): the sources found so far are listed.
 */
public final class UiTask implements Runnable {
    public final Server_Activity_SO activity;
    public final int type;

    public UiTask(Server_Activity_SO activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 1) {
            Server_Activity_SO.loadServerList(activity);
        } else {
            SiteScreens.showServers(activity, activity.videoList, activity.loadedItems);
        }
    }
}
