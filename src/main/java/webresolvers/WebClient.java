package webresolvers;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

/**
 * Client of Site SO's off-screen WebView: once a page has loaded, its HTML is handed to the
 * screen's "Android" object (servercallbacks.JsBridge), which lists the sources on it.
 */
public final class WebClient extends WebViewClient {
    public final Server_Activity_SO activity;
    public final int type;

    public WebClient(Server_Activity_SO activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.evaluateJavascript("Android.processHtml(document.documentElement.outerHTML, location.href)", null);
    }
}
