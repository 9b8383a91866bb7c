package ec;

import android.view.View;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;

import fc.ServerAdapter;

/**
 * UI steps of Server_Activity_BN. 0: the settings are in, so the load starts; 2: the captured
 * servers are listed (the "none" text shows while there are none).
 */
public final class UiRunnable implements Runnable {
    public final Object owner;
    public final int type;

    public UiRunnable(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        Server_Activity_BN activity = (Server_Activity_BN) owner;
        if (type == 0) {
            Server_Activity_BN.startLoading(activity);
            return;
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.notText.setVisibility(activity.serverItems.isEmpty() ? View.VISIBLE : View.GONE);
        if (activity.videoList.getLayoutManager() == null) {
            activity.videoList.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        }
        activity.videoList.setAdapter(new ServerAdapter(activity, activity.serverItems));
    }
}
