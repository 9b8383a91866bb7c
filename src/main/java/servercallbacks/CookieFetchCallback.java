package servercallbacks;

import android.app.Activity;

/** A server page Site JO's server screen read with its cookie: its sources are listed. */
public final class CookieFetchCallback extends UrlResultCallback {
    public CookieFetchCallback(Activity owner, int type) {
        super(owner, null, type);
    }
}
