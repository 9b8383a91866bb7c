package servercallbacks;

import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

/**
 * A source of Site SO's server screen that only a browser page gives up (0: posted after a delay;
 * 1: on the main thread): it is opened in the screen's off-screen WebView.
 */
public final class DelayedLoader implements Runnable {
    public final Server_Activity_SO activity;
    public final String url;
    public final int type;

    public DelayedLoader(Server_Activity_SO activity, String url, int type) {
        this.activity = activity;
        this.url = url;
        this.type = type;
    }

    @Override
    public void run() {
        activity.loadInWebView(url);
    }
}
