package loader;

import core.AppData;

/** Loads the server list (servers.json on the remote base) and hands it on as AppData. */
public class RetryFetcher {
    public interface Listener {
        void onServerList(AppData data);
    }

    public final int mode;

    public RetryFetcher(int mode) {
        this.mode = mode;
    }

    public void fetch(final Listener listener) {
        RemoteJson.get("servers.json", json -> listener.onServerList(new AppData(json)));
    }
}
