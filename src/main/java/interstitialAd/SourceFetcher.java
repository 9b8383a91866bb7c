package interstitialAd;

import android.app.Activity;

import f3.RequestExecutor;

/**
 * Reads a hoster page for Site DS's server screen (kind names the hoster); its text goes to the
 * listener. Sent alone, with a referer, or with the server's base address as referer.
 */
public class SourceFetcher extends extractor.SourceFetcher {
    public SourceFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }

    public final void fetch(String url) {
        fetch(url, null);
    }

    public final void fetchWithReferer(String url, String referer) {
        fetch(url, referer);
    }

    public final void fetchWithBase(String url, String baseUrl) {
        fetch(url, baseUrl);
    }
}
