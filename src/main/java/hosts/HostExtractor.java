package hosts;

import android.app.Activity;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a hoster page for a server screen, sent with the given referer; its text goes to the listener. */
public final class HostExtractor {
    public final Activity activity;
    public final RequestExecutor.Listener listener;

    public HostExtractor(Activity activity, RequestExecutor.Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void extract(String url, String referer) {
        SourceFetcher.get(url, referer, null, listener);
    }
}
