package requests;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page for a site's server screen and hands its text to the listener. */
public final class InfoFetchCallback {
    public final RequestExecutor.Listener listener;
    public final int type;

    public InfoFetchCallback(RequestExecutor.Listener listener, int type) {
        this.listener = listener;
        this.type = type;
    }

    public final void fetch(String url) {
        SourceFetcher.get(url, null, null, listener);
    }

    public final void fetchInfo(String url) {
        fetch(url);
    }
}
