/*
 * Three page lookups via LinkFetcher.read; checkHost and fetchPlayer pass the given referer,
 * fetchOrigin passes none.
 */
package sources;

import android.app.Activity;

import f3.RequestExecutor;

/** One of Server_Activity_BO's page lookups (see LinkFetcher). */
public final class PlayerFetcher extends LinkFetcher {
    public PlayerFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    /**
     * The page text goes to the constructor's listener.
     */
    public void checkHost(String url, String referer) {
        read(url, referer);
    }

    public void fetchPlayer(String url, String referer) {
        read(url, referer);
    }

    public void fetchOrigin(String url) {
        read(url, null);
    }
}
