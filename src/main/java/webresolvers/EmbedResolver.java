package webresolvers;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a server page for Site SO's server screen and hands its text to the listener. */
public final class EmbedResolver {
    private EmbedResolver() {
    }

    public static void resolve(String url, RequestExecutor.Listener listener) {
        SourceFetcher.get(url, null, null, listener);
    }
}
