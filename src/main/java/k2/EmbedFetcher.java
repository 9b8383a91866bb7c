package k2;

import android.app.Activity;

import f3.RequestExecutor;

/** Reads a server page for a site's server screen, sent with the referer given; its text goes to the listener, which lists the sources on it. */
public final class EmbedFetcher extends extractor.SourceFetcher {
    public EmbedFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public void load(String url, String referer) {
        fetch(url, referer);
    }

    public void loadPage(String url, String referer) {
        fetch(url, referer);
    }
}
