package interstitialAd;

import android.app.Activity;

import f3.RequestExecutor;

/** Reads a hoster page for Site DS's server screen: see SourceFetcher. */
public final class EmbedFetcher extends SourceFetcher {
    public EmbedFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
    }
}
