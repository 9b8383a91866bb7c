package fetchers;

import android.app.Activity;

import f3.RequestExecutor;

/**
 * Reads a server page for Site SO's server screen (sent with the referer given) and hands its text
 * to the listener, which lists the sources on it. Made from another fetcher it is itself the answer of a
 * request sent elsewhere (see httprequests.GetRequest), handed on to that fetcher's listener.
 */
public class SourceFetcher extends extractor.SourceFetcher implements RequestExecutor.Listener {
    public final String url;

    public SourceFetcher(Activity owner, int kind, RequestExecutor.Listener listener) {
        super(owner, kind, listener);
        this.url = null;
    }

    public SourceFetcher(extractor.SourceFetcher fetcher, String url, int kind) {
        super(fetcher.owner, kind, fetcher.listener);
        this.url = url;
    }

    public final void fetchSources(String url) {
        fetch(url, null);
    }

    public final void fetchPreview(String url, String referer) {
        fetch(url, referer);
    }

    public final void fetchSourceList(String url, String referer) {
        fetch(url, referer);
    }

    public final void fetchSourcesAlt(String url, String referer) {
        fetch(url, referer);
    }

    @Override
    public void onResult(String body) {
        listener.onResult(body);
    }

    @Override
    public void onError(Exception e) {
        listener.onError(e);
    }
}
