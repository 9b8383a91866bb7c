package retry;

import f3.RequestExecutor;

import extractor.SourceFetcher;

/**
 * Reads a server page, asking again on failure up to three more times before the listener hears
 * of the error.
 */
public class RetryFetcher {
    public static final int MAX_ATTEMPTS = 3;
    public final int kind;

    public RetryFetcher(int kind) {
        this.kind = kind;
    }

    public final void fetch(String url, RequestExecutor.Listener listener) {
        fetch(url, listener, 0);
    }

    private void fetch(String url, RequestExecutor.Listener listener, int attempt) {
        SourceFetcher.get(url, null, null, new RequestExecutor.Listener() {
            @Override
            public void onResult(String body) {
                listener.onResult(body);
            }

            @Override
            public void onError(Exception e) {
                if (attempt < MAX_ATTEMPTS) {
                    fetch(url, listener, attempt + 1);
                } else {
                    listener.onError(e);
                }
            }
        });
    }

    // --- jo ---
    /** Site JO's server screen's names for fetch. */
    public final void retryEmbedB(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }

    public final void retryEmbedC(String url, RequestExecutor.Listener listener) {
        fetch(url, listener);
    }
}
