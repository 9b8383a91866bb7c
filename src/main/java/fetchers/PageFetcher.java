package fetchers;

import android.app.Activity;

import f3.RequestExecutor;

import extractor.SourceFetcher;

/**
 * Reads a server page for Site SO's server screen (sent with the referer given) and hands its text
 * to the listener, which lists the sources on it.
 */
public class PageFetcher extends SourceFetcher {
    public PageFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public final void fetchHttpEmbed(String url, String referer) {
        fetch(url, referer);
    }

    public final void fetchWithCookie(String url) {
        fetch(url, null);
    }

    public final void fetchRetryConfig(String url, String referer) {
        fetch(url, referer);
    }
}
