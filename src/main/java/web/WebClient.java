package web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;

import hc.SiteDispatch;

/**
 * Client of Server_Activity_BO's hidden WebView: once a page has loaded, the sources on it are
 * listed.
 */
public final class WebClient extends WebViewClient {
    public final Server_Activity_BO owner;
    public final int type;

    public WebClient(Server_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.evaluateJavascript("document.documentElement.outerHTML", html -> {
            String page;
            try {
                // The page comes back as a JSON string literal.
                page = new org.json.JSONArray("[" + html + "]").optString(0, null);
            } catch (org.json.JSONException e) {
                page = null;
            }
            SiteDispatch.onSources(owner, page, url, type);
        });
    }
}
