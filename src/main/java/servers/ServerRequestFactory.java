package servers;

import android.app.Activity;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Asks a hoster for an episode's stream page (kind names the hoster); its text goes to the listener. */
public final class ServerRequestFactory {
    public final Activity activity;
    public final int kind;
    public final RequestExecutor.Listener listener;

    public ServerRequestFactory(Activity activity, int kind, RequestExecutor.Listener listener) {
        this.activity = activity;
        this.kind = kind;
        this.listener = listener;
    }

    public void request(String url) {
        SourceFetcher.get(url, null, null, listener);
    }

    /** The request sent with the server's base address as referer. */
    public void requestWithBase(String url, String baseUrl) {
        SourceFetcher.get(url, baseUrl, null, listener);
    }
}
