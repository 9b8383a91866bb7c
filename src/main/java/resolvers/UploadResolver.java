package resolvers;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page for Site SO's server screen and hands its text to the listener. */
public final class UploadResolver {
    private UploadResolver() {
    }

    public static void resolve(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
