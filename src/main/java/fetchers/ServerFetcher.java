package fetchers;

import android.app.Activity;

import f3.RequestExecutor;

import extractor.SourceFetcher;

/**
 * Reads a server page for Site JO's server screen (sent with the referer or cookie given) and hands
 * its text to the listener, which lists the sources on it.
 */
public class ServerFetcher extends SourceFetcher {
    public ServerFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public final void requestGovedEmbed(String url, String cookie) {
        fetchWithCookie(url, cookie);
    }

    public final void requestSource(String url, String referer) {
        fetch(url, referer);
    }

    public final void fetchGoved(String url, String cookie) {
        fetchWithCookie(url, cookie);
    }

    public final void fetchMulti(String url, String referer) {
        fetch(url, referer);
    }

    public final void fetchServer(String url, String referer) {
        fetch(url, referer);
    }
}
