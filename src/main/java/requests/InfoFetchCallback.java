package requests;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads an info page for a site server screen; its text goes to the listener (kind names the use). */
public final class InfoFetchCallback {
    public final RequestExecutor.Listener listener;
    public final int kind;

    public InfoFetchCallback(RequestExecutor.Listener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    // --- bo ---
    public void fetchInfo(String url) {
        SourceFetcher.get(url, null, null, listener);
    }
}
