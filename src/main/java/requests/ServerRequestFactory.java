package requests;

import android.app.Activity;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/**
 * Server page requests of the site server screens (kind names the request); the page's text goes
 * to the listener, which lists the sources on it.
 */
public final class ServerRequestFactory {
    public final Activity owner;
    public final int kind;
    public final RequestExecutor.Listener listener;

    public ServerRequestFactory(Activity owner, int kind, RequestExecutor.Listener listener) {
        this.owner = owner;
        this.kind = kind;
        this.listener = listener;
    }

    // --- bo ---
    public void requestCheck(String url, String referer) {
        SourceFetcher.get(url, referer, null, listener);
    }

    public void requestMirror(String url) {
        SourceFetcher.get(url, null, null, listener);
    }

    public void requestEmbed(String url, String referer) {
        SourceFetcher.get(url, referer, null, listener);
    }
}
