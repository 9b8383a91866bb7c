/*
 * Two identical page lookups, each reading the page through LinkFetcher.read.
 */
package sources;

import android.app.Activity;

import f3.RequestExecutor;

/** One of Server_Activity_BO's page lookups (see LinkFetcher). */
public final class EmbedFetcher extends LinkFetcher {
    public EmbedFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    /**
     * The referer is sent with the request; the constructor's listener receives the page text.
     */
    public void resolveRedirect(String url, String referer) {
        read(url, referer);
    }

    public void resolveEmbed(String url, String referer) {
        read(url, referer);
    }
}
