package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.garvenix.orgss.Server_YO.Activity.Server_Activity_YO;

/**
 * Waits for the network on a site server screen: the first time one is available the screen
 * loads its servers, and the watch ends.
 */
public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    public final Server_Activity_YO activity;
    public final int type;
    public boolean done;

    public NetworkReadyCallback(Server_Activity_YO activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onAvailable(Network network) {
        if (done) {
            return;
        }
        done = true;
        ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this);
        activity.runOnUiThread(() -> Server_Activity_YO.loadServers(activity));
    }
}
