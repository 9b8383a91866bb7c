package servercallbacks;

import android.app.Activity;

/** A server page's answer on Site JO's server screen: its sources are listed (see UrlResultCallback). */
public final class EmbedUrlCallback extends UrlResultCallback {
    public EmbedUrlCallback(Activity owner, String url, int type) {
        super(owner, url, type);
    }
}
