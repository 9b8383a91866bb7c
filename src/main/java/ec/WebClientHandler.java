package ec;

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

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Server_Activity_BN.onLinkCaptured((Server_Activity_BN) owner, request.getUrl().toString());
        return null;
    }
}
