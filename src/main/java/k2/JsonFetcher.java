package k2;

import android.app.Activity;

import f3.RequestExecutor;

/** Reads a server page for a site's server screen, sent with the referer given; its text goes to the listener, which lists the sources on it. */
public final class JsonFetcher extends extractor.SourceFetcher {
    public JsonFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public void load(String url, String referer) {
        fetch(url, referer);
    }

    public void loadSingle(String url) {
        fetch(url, null);
    }
}
