package servercallbacks;

import com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO;

import hc.SiteScreens;

/**
 * UI steps of Site JO's server screen. 2: the sources found so far are listed; any other: the
 * settings are in, so the servers are loaded.
 */
public final class UiRunnable implements Runnable {
    public final Server_Activity_JO activity;
    public final int type;

    public UiRunnable(Server_Activity_JO activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 2) {
            SiteScreens.showServers(activity, activity.videoList, activity.loadedItems);
        } else {
            Server_Activity_JO.loadServers(activity);
        }
    }
}
