package servers;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a hoster's info page (kind names the hoster); its text goes to the listener. */
public final class InfoFetchCallback {
    public final RequestExecutor.Listener listener;
    public final int kind;

    public InfoFetchCallback(RequestExecutor.Listener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    public void fetch(String url) {
        SourceFetcher.get(url, null, null, listener);
    }
}
