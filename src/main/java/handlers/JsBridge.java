package handlers;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS;

import hc.SiteDispatch;

/**
 * What the scripts of Server_Activity_FS's off-screen page reach as "Android": a link handed to
 * onSource is listed as one of the screen's sources.
 */
public final class JsBridge {
    public final Activity activity;
    public final Context context;

    public JsBridge(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void onSource(String link) {
        Server_Activity_FS a = (Server_Activity_FS) activity;
        SiteDispatch.onSource(a, link, a.detailUrl);
        Server_Activity_FS.postUiUpdate(a);
    }
}
