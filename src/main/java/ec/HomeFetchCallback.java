package ec;

import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppData;

/**
 * Answer of the shared home-data load for the site info screens. 1: Info_Activity_BN keeps the
 * data on the application and loads its title with it.
 */
public final class HomeFetchCallback {
    public final Object owner;
    public final int type;

    public HomeFetchCallback(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    public void onData(AppData data) {
        Info_Activity_BN info = (Info_Activity_BN) owner;
        ((MyApplication) info.getApplication()).timeTracker = data;
        info.loadHomeData();
    }
}
