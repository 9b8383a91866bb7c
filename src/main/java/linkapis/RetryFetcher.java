package linkapis;

import android.content.Context;

import f3.RequestExecutor;

/**
 * Reads a server page for Site SO's server screen, asking again on failure (see retry.RetryFetcher);
 * a page read with a referer is asked for once (retry.RetryFetcher's fetchWithReferer and fetchSource).
 */
public class RetryFetcher extends retry.RetryFetcher {
    public RetryFetcher(int kind) {
        super(kind);
    }

    public final void fetchSendvid(Context context, String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchMirror(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchRef(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchConfig(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchAlt(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }
}
