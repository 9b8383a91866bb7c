package web;

import extractor.SourceFetcher;

import helpers.RefererCallback;

/** Reads the page a token address leads to; the callback lists its sources. */
public final class LinkResolver {
    private LinkResolver() {
    }

    public static void resolve(String url, RefererCallback callback) {
        SourceFetcher.get(url, callback.other, null, callback);
    }
}
