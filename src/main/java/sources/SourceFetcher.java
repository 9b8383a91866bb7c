/*
 * Each of the three lookups passes a page address to LinkFetcher's read. Only ping sends no
 * referer; the double-source and mirror lookups forward the referer they are given.
 */
package sources;

import android.app.Activity;

import f3.RequestExecutor;

/** One of Server_Activity_BO's page lookups (see LinkFetcher). */
public final class SourceFetcher extends LinkFetcher {
    public SourceFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public void ping(String url) {
        read(url, null);
    }

    public void fetchDoubleSource(String url, String referer) {
        read(url, referer);
    }

    public void fetchMirror(String url, String referer) {
        read(url, referer);
    }
}
