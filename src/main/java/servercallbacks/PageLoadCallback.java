package servercallbacks;

import com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import http.ConfigLoader;

/**
 * Site JO's server screen. Kind 2: the shared session settings came in; they are kept on the
 * application and the screen takes its settings from them. Kinds 0, 1: a server page read with
 * the cookie; its sources are listed.
 */
public final class PageLoadCallback extends UrlResultCallback implements ConfigLoader.Listener {
    public PageLoadCallback(Server_Activity_JO owner, int type) {
        super(owner, null, type);
    }

    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) owner.getApplication()).sessionHelper = config;
        ((Server_Activity_JO) owner).applyConfig(config);
    }
}
