package za;

import android.app.Activity;

import f3.RequestExecutor;

/**
 * Reads a server page for a site's server screen, asking again on failure (see
 * retry.RetryFetcher); its text goes to the listener. fetchWithReferer sends the referer given.
 */
public final class RetryFetcher extends retry.RetryFetcher {
    public RetryFetcher(int kind) {
        super(kind);
    }

    public void fetchLink(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public void fetchEmbed(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public void fetchInActivity(Activity activity, String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }
}
