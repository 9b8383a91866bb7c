package servercallbacks;

import android.app.Activity;

/** A server page's answer on Site SO's server screen: its sources are listed (see UrlResultCallback). */
public final class ResultCallback extends UrlResultCallback {
    public ResultCallback(Activity owner, String url, int type) {
        super(owner, url, type);
    }
}
