package pe;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

/** The script interface ("Android") of Server_Activity_SM's WebView: a page's HTML, its sources listed. */
public final class WebAppInterface {
    public final Context context;
    public final Server_Activity_SM activity;

    public WebAppInterface(Context context, Server_Activity_SM activity) {
        this.context = context;
        this.activity = activity;
    }

    @JavascriptInterface
    public void processHTML(String html) {
        new ScriptCallback(activity).onResult(html);
    }
}
