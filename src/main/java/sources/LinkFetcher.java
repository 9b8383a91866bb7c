package sources;

import android.app.Activity;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/**
 * What Server_Activity_BO's page lookups share: the page is read (sent with the referer, may be
 * null) and its text handed to the listener, which lists the sources on it. kind names the lookup.
 */
public class LinkFetcher {
    public final Activity owner;
    public final int kind;
    public final RequestExecutor.Listener listener;

    public LinkFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        this.owner = owner;
        this.kind = kind;
        this.listener = listener;
    }

    public final void read(String url, String referer) {
        SourceFetcher.get(url, referer, null, listener);
    }
}
