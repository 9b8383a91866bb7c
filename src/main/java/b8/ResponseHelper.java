package b8;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page; its text goes to the listener. */
public final class ResponseHelper {
    private ResponseHelper() {
    }

    public static void resolve(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
