package hosts;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/**
 * Reads a hoster page for a server screen (kind names the hoster); its text goes to the listener,
 * which lists the stream or source links on it.
 */
public final class MultiExtractor {
    public final RequestExecutor.Listener listener;
    public final int kind;

    public MultiExtractor(RequestExecutor.Listener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    public void extractStream(String url) {
        SourceFetcher.get(url, null, null, listener);
    }

    public void extractSource(String url) {
        SourceFetcher.get(url, null, null, listener);
    }
}
