package referer;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page for Site JO's server screen; its text goes to the listener, which lists its sources. */
public final class RefererFetcher {
    public final RequestExecutor.Listener listener;
    public final int kind;

    public RefererFetcher(RequestExecutor.Listener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    public void fetch(String url) {
        SourceFetcher.get(url, null, null, listener);
    }
}
