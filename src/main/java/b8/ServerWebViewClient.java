package b8;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

/** Kind 5: once a page has loaded in Server_Activity_SM's WebView, its HTML goes to the script interface. */
public final class ServerWebViewClient extends WebViewClient {
    public final Server_Activity_SM activity;
    public final int type;

    public ServerWebViewClient(Server_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.evaluateJavascript("window.Android.processHTML(document.documentElement.outerHTML)", null);
    }
}
