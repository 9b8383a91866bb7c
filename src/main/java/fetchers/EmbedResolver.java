package fetchers;

import android.app.Activity;

import f3.RequestExecutor;

import extractor.SourceFetcher;

/**
 * Reads a server page for Site JO's server screen (sent with the referer or cookie given) and hands
 * its text to the listener, which lists the sources on it.
 */
public class EmbedResolver extends SourceFetcher {
    public EmbedResolver(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public final void resolveServers(String url, String referer) {
        fetch(url, referer);
    }
}
