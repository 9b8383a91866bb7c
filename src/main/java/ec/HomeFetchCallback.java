package ec;

import android.app.Activity;

import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppData;

import f8.HomeDataTask;

import loader.RetryFetcher;

/**
 * Answer of the shared home-data load for the site info screens: the data is kept on the
 * application and the screen loads its title.
 */
public final class HomeFetchCallback implements RetryFetcher.Listener {
    public final Activity owner;
    public final int type;

    public HomeFetchCallback(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onServerList(AppData data) {
        ((MyApplication) owner.getApplication()).timeTracker = data;
        owner.runOnUiThread(new HomeDataTask(owner, type, null));
    }
}
