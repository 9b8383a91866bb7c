package hosts;

import android.app.Activity;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a file host's page for Server_Activity_BO; the listener lists the sources on it. */
public final class FileFetcher {
    public final Activity owner;
    public final RequestExecutor.Listener listener;

    public FileFetcher(Activity owner, RequestExecutor.Listener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void fetchFile(String url, String referer) {
        SourceFetcher.get(url, referer, null, listener);
    }
}
