package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import android.app.Activity;

import com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO;
import com.garvenix.orgss.Server_YO.Activity.Server_Activity_YO;

/**
 * Waits for the network on a site server screen (Server_Activity_YO, Server_Activity_MO): the
 * first time one is available the screen loads its servers, and the watch ends.
 */
public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    public final Activity activity;
    public final int type;
    public boolean done;

    public NetworkReadyCallback(Activity activity, int type) {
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
        if (activity instanceof Server_Activity_MO) {
            activity.runOnUiThread(() -> Server_Activity_MO.loadQualities((Server_Activity_MO) activity));
        } else {
            activity.runOnUiThread(() -> Server_Activity_YO.loadServers((Server_Activity_YO) activity));
        }
    }
}
