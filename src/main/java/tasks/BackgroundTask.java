package tasks;

import callbacks.SourceResultCallback;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

import hc.SiteHttp;

/**
 * A hoster page of Site DS's server screen read on its own thread (kind names the hoster): the
 * links on it are listed; a page that can't be read adds none.
 */
public final class BackgroundTask implements Runnable {
    public final Server_Activity_DS activity;
    public final int kind;
    public final String url;

    public BackgroundTask(Server_Activity_DS activity, int kind, String url) {
        this.activity = activity;
        this.kind = kind;
        this.url = url;
    }

    @Override
    public void run() {
        SourceResultCallback callback = new SourceResultCallback(activity, url, kind);
        try {
            callback.onResult(SiteHttp.get(url, null));
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
