package tasks;

import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppData;

import loader.RetryFetcher;

/** Keeps the server list that the application loads at start (mode 5) as its timeTracker. */
public class SearchQueryListener implements RetryFetcher.Listener {
    public final MyApplication app;
    public final int mode;

    public SearchQueryListener(MyApplication app, int mode) {
        this.app = app;
        this.mode = mode;
    }

    @Override
    public void onServerList(AppData data) {
        app.timeTracker = data;
    }
}
