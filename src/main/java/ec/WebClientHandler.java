package ec;

import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;

/**
 * Watches the requests of an off-screen server page. 0: Server_Activity_BN is handed every
 * address the page loads, and keeps those that carry its check text.
 */
public final class WebClientHandler extends WebViewClient {
    public final Object owner;
    public final WebView webView;
    public final int type;

    public WebClientHandler(Object owner, WebView webView, int type) {
        this.owner = owner;
        this.webView = webView;
        this.type = type;
    }

    /**
     * 2: Server_Activity_MP and Server_Activity_FH (3: Server_Activity_FS) read the loaded page as
     * they would read the same page fetched directly.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (owner instanceof Server_Activity_MP || owner instanceof com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH
                || owner instanceof com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) {
            view.evaluateJavascript("document.documentElement.outerHTML", html -> {
                try {
                    String page = new org.json.JSONArray("[" + html + "]").getString(0);
                    new Thread(() -> hc.SiteDispatch.onPage((android.app.Activity) owner, page, url, type)).start();
                } catch (org.json.JSONException e) {
                    hc.SiteDispatch.onFailure((android.app.Activity) owner);
                }
            });
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (!(owner instanceof Server_Activity_BN)) {
            return null;
        }
        Server_Activity_BN.onLinkCaptured((Server_Activity_BN) owner, request.getUrl().toString());
        return null;
    }
}
