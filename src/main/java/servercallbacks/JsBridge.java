package servercallbacks;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

import hc.SiteDispatch;

/**
 * The "Android" object of Site SO's off-screen WebView: the page (see WebClient) hands its HTML
 * here once loaded, and the sources on it are listed.
 */
public final class JsBridge {
    public final Activity context;
    public final Server_Activity_SO activity;

    public JsBridge(Activity context, Server_Activity_SO activity) {
        this.context = context;
        this.activity = activity;
    }

    @JavascriptInterface
    public void processHtml(String html, String url) {
        SiteDispatch.onSources(activity, html, url, 6);
    }
}
