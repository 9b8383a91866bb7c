package links;

import extractor.SourceFetcher;

import helpers.HostLinkCallback;

/** Reads a host's page; the callback lists its sources. */
public final class HostLinkResolver {
    private HostLinkResolver() {
    }

    public static void resolve(String url, HostLinkCallback callback) {
        SourceFetcher.get(url, null, null, callback);
    }
}
