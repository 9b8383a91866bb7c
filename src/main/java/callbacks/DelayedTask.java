package callbacks;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

/**
 * A converted file link of Site DS's server screen, handed on later (kind 0): it plays as it is,
 * so it is added to the list and shown.
 */
public final class DelayedTask implements Runnable {
    public final Server_Activity_DS activity;
    public final String url;
    public final int kind;

    public DelayedTask(Server_Activity_DS activity, String url, int kind) {
        this.activity = activity;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public void run() {
        SourceResultCallback.add(activity, url, activity.getBaseUrl(url));
        SourceResultCallback.show(activity);
    }
}
