package servercallbacks;

import android.app.Activity;

/** A server page's answer on Site SO's server screen: its sources are listed (see UrlResultCallback). */
public final class LinkCallback extends UrlResultCallback {
    public LinkCallback(Activity owner, String url, int type) {
        super(owner, url, type);
    }
}
