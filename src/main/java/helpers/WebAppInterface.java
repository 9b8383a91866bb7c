package helpers;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;

import hc.SiteDispatch;

/** The page script's way back to Server_Activity_BO (window.Android): an address it found is a source. */
public final class WebAppInterface {
    public final Context context;
    public final Server_Activity_BO owner;

    public WebAppInterface(Context context, Server_Activity_BO owner) {
        this.context = context;
        this.owner = owner;
    }

    @JavascriptInterface
    public void onSource(String url) {
        SiteDispatch.onSource(owner, url, owner.hiddenWebView == null ? null : owner.detailUrl);
        SiteDispatch.showSources(owner);
    }
}
