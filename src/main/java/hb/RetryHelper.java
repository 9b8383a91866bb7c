package hb;

import f3.RequestExecutor;

import retry.RetryFetcher;

/** Reads a server page, asking again on failure (see retry.RetryFetcher); its text goes to the listener. */
public final class RetryHelper {
    public final RequestExecutor.Listener listener;
    public final int kind;

    public RetryHelper(RequestExecutor.Listener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    public void fetch(String url) {
        new RetryFetcher(kind).fetch(url, listener);
    }

    public void resolve(String url) {
        fetch(url);
    }
}
