package callbacks;

import android.view.View;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

import hc.SiteScreens;

/**
 * Site DS's server screen on the main thread. 0: the settings could not be had, the retry row
 * shows; 1: the settings are set, the server list is loaded; 2: the sources found so far are
 * listed.
 */
public final class UiTask implements Runnable {
    public final Server_Activity_DS activity;
    public final int kind;

    public UiTask(Server_Activity_DS activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        Server_Activity_DS a = activity;
        switch (kind) {
            case 0:
                a.progressAnimation.setVisibility(View.GONE);
                Server_Activity_DS.showRetry(a);
                break;
            case 1:
                Server_Activity_DS.loadServers(a);
                break;
            default:
                SiteScreens.showServers(a, a.recyclerView, a.items);
                break;
        }
    }
}
