package servercallbacks;

import android.app.Activity;

/** A server page that Site SO's server screen scraped (PageScraper): its sources are listed. */
public final class PageCallback extends UrlResultCallback {
    public PageCallback(Activity owner) {
        super(owner, null, 0);
    }
}
