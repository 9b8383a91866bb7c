package servercallbacks;

import android.app.Activity;

/**
 * The converted address of a server link (Site JO): its page's sources are listed; original is
 * the link it was converted from.
 */
public final class RedirectCallback extends UrlResultCallback {
    public final String original;

    public RedirectCallback(Activity owner, String url, String original, int type) {
        super(owner, url, type);
        this.original = original;
    }
}
