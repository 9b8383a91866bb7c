package extractors;

import android.app.Activity;

import f3.RequestExecutor;

import extractor.SourceFetcher;

/** Reads a server page for Site SO's server screen (sent with the referer given) and hands its text to the listener. */
public class InfoExtractor extends SourceFetcher {
    public InfoExtractor(Activity owner, RequestExecutor.Listener listener) {
        super(owner, 0, listener);
    }

    public final void extractInfo(String url, String referer) {
        fetch(url, referer);
    }
}
