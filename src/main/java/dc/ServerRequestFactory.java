package dc;

import android.app.Activity;

import f3.RequestExecutor;

/** Reads a server page for a site's server screen, sent with the referer given; its text goes to the listener, which lists the sources on it. */
public final class ServerRequestFactory extends extractor.SourceFetcher {
    public ServerRequestFactory(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public void request(String url, String referer) {
        fetch(url, referer);
    }

    public void requestPage(String url, String referer) {
        fetch(url, referer);
    }

    public void requestSingle(String url) {
        fetch(url, null);
    }
}
