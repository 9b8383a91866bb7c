package hb;

import android.app.Activity;

import f3.RequestExecutor;

/** Reads a server page for a site's server screen (fetch: with the referer given); its text goes to the listener. */
public final class TaskFetcher extends extractor.SourceFetcher {
    public TaskFetcher(Activity owner, RequestExecutor.Listener listener) {
        super(owner, 0, listener);
    }
}
