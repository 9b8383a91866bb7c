/*
 * Wraps SourceFetcher.get in a retry loop. Each public method starts a chain at attempt 0, and
 * every failure sends the same request again with the attempt number raised by one. A success goes
 * straight to the caller's listener. Only once the attempt number reaches MAX_ATTEMPTS is the last
 * error passed on. Most public methods are other names for the plain fetch, so they differ from it
 * only in which arguments they accept.
 */
package retry;

import f3.RequestExecutor;

import extractor.SourceFetcher;

/**
 * Reads a server page, asking again on failure up to three more times before the listener hears
 * of the error.
 */
public class RetryFetcher {
    /**
     * Counts retries after the first try, so a request is sent at most four times (attempts 0, 1,
     * 2 and 3).
     */
    public static final int MAX_ATTEMPTS = 3;
    public final int kind;

    public RetryFetcher(int kind) {
        this.kind = kind;
    }

    public final void fetch(String url, RequestExecutor.Listener listener) {
        // Starting at 0 means the first request is not counted as a retry.
        fetch(url, listener, 0);
    }

    private void fetch(String url, RequestExecutor.Listener listener, int attempt) {
        // Each try makes its own listener, which captures that try's attempt number, so separate
        // fetches never share a counter.
        SourceFetcher.get(url, null, null, new RequestExecutor.Listener() {
            @Override
            public void onResult(String body) {
                // A body on any attempt ends the chain at once; no later tries are made.
                listener.onResult(body);
            }

            @Override
            public void onError(Exception e) {
                // For example, if attempt 2 fails, 2 < 3 sends attempt 3; if attempt 3 fails, 3 <
                // 3 is false and the error is delivered.
                if (attempt < MAX_ATTEMPTS) {
                    fetch(url, listener, attempt + 1);
                } else {
                    listener.onError(e);
                }
            }
        });
    }

    /** Site JO's server screen's names for fetch. */
    public final void retryEmbedB(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void retryEmbedC(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }
    /** Site DS's server screen's names for the read (fetchWithReferer sends a referer). */
    public final void fetchLinks(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchVideo(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchPage(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    /** Server_Activity_BO's retried lookups: each reads the page (as fetch does). */
    public final void fetchServerData(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchHostStatus(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    /** The origin goes to the listener, which sends the sources with it. */
    public final void fetchWithOrigin(String url, String origin, RequestExecutor.Listener listener) {
        // The origin is not passed on, so this takes the same path as fetch, with only url and
        // listener.
        fetch(url, listener);
    }

    public final void fetchAvailability(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchDownload(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchOriginStream(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchStream(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchSource(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void fetchWithContext(android.content.Context context, String url, RequestExecutor.Listener listener) {
        // The context is not passed on, so this behaves exactly as fetch.
        fetch(url, listener);
    }

    public final void fetchWithReferer(String url, String referer, RequestExecutor.Listener listener) {
        fetchWithReferer(url, referer, listener, 0);
    }

    private void fetchWithReferer(String url, String referer, RequestExecutor.Listener listener, int attempt) {
        // Same loop as fetch, except that the referer goes with the first request and with every
        // retry.
        SourceFetcher.get(url, referer, null, new RequestExecutor.Listener() {
            @Override
            public void onResult(String body) {
                listener.onResult(body);
            }

            @Override
            public void onError(Exception e) {
                if (attempt < MAX_ATTEMPTS) {
                    fetchWithReferer(url, referer, listener, attempt + 1);
                } else {
                    listener.onError(e);
                }
            }
        });
    }
    public final void fetchLink(android.app.Activity activity, String url, RequestExecutor.Listener listener) {
        // The activity is not passed on, so this behaves exactly as fetch.
        fetch(url, listener);
    }
}
