package hosts;

import extractor.SourceFetcher;

import f3.RequestExecutor;

/** Reads a video host's page for Server_Activity_BO (kind names the host); the listener lists its sources. */
public final class HostFetcher {
    public final RequestExecutor.Listener listener;
    public final int kind;

    public HostFetcher(RequestExecutor.Listener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    public void fetchUqload(String url) {
        SourceFetcher.get(url, null, null, listener);
    }

    public void fetchVideo(String url) {
        SourceFetcher.get(url, null, null, listener);
    }
}
