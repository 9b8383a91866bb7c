package common;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Hoster lookups a server screen calls by name; each page's text goes to the listener. */
public final class Resolvers {
    private Resolvers() {
    }

    public static void resolveHost(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
