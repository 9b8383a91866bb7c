package yb;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page; its text goes to the listener. */
public final class UrlLoader {
    private UrlLoader() {
    }

    public static void load(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
