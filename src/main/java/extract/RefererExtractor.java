package extract;

import extractor.SourceFetcher;

import helpers.RefererCallback;

/** Reads an episode page sent with the referer the callback holds; the callback lists its sources. */
public final class RefererExtractor {
    private RefererExtractor() {
    }

    public static void extract(String url, RefererCallback callback) {
        SourceFetcher.get(url, callback.url, null, callback);
    }
}
