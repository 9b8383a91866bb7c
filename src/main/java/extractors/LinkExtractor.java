package extractors;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page for Site SO's server screen and hands its text to the listener. */
public final class LinkExtractor {
    public final RequestExecutor.Listener listener;
    public final int type;

    public LinkExtractor(RequestExecutor.Listener listener, int type) {
        this.listener = listener;
        this.type = type;
    }

    public final void extractUqload(String url) {
        SourceFetcher.get(url, null, null, listener);
    }

    public final void extractLink(String url) {
        SourceFetcher.get(url, null, null, listener);
    }
}
