/*
 * Three page lookups that behave alike: each reads the page with the caller's referer through
 * LinkFetcher.read.
 */
package sources;

import android.app.Activity;

import f3.RequestExecutor;

/** One of Server_Activity_BO's page lookups (see LinkFetcher). */
public final class ServerFetcher extends LinkFetcher {
    public ServerFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    /**
     * The text reaches the listener fixed at construction.
     */
    public void fetchEmbed(String url, String referer) {
        read(url, referer);
    }

    public void fetchVideo(String url, String referer) {
        read(url, referer);
    }

    public void fetchMirror(String url, String referer) {
        read(url, referer);
    }
}
