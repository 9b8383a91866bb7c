package f8;

import com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import hb.CallbackHandler;

import http.ConfigLoader;

/**
 * BO's info screen once the server list has given its site (kind 26): the site's address is kept
 * (siteUrlOne) and the screen takes its settings from the config, loading the config first when
 * the application holds none.
 */
public final class SiteRunnable implements Runnable {
    public final Info_Activity_BO owner;
    public final int type;
    public final String site;

    public SiteRunnable(Info_Activity_BO owner, int type, String site) {
        this.owner = owner;
        this.type = type;
        this.site = site;
    }

    @Override
    public void run() {
        owner.siteUrlOne = site;
        AppConfig config = ((MyApplication) owner.getApplication()).sessionHelper;
        if (config != null) {
            owner.applySiteConfig(config);
        } else {
            new ConfigLoader(null).load(new CallbackHandler(owner, 15));
        }
    }
}
