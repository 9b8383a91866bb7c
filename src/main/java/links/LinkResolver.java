package links;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads the page an external link leads to; its text goes to the listener. */
public final class LinkResolver {
    private LinkResolver() {
    }

    public static void resolve(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
