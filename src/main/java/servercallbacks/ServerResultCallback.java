package servercallbacks;

import android.app.Activity;

/** A server page's answer on Site JO's server screen: its sources are listed (see UrlResultCallback). */
public final class ServerResultCallback extends UrlResultCallback {
    public ServerResultCallback(Activity owner, String url, int type) {
        super(owner, url, type);
    }
}
