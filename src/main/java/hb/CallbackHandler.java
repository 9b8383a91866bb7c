package hb;

import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;

import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;

import android.app.Activity;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.garvenix.orgss.Server_ZO.Activity.Server_Activity_ZO;

import com.garvenix.orgss.Server_HB.Activity.Server_Activity_HB;

import core.AppConfig;

import ec.UiRunnable;

import http.ConfigLoader;

/**
 * Answer of the shared config load for the site server screens: the config is kept on the
 * application and the screen takes its settings from it, then loads its servers.
 */
public final class CallbackHandler implements ConfigLoader.Listener {
    public final Activity owner;
    public final int type;

    public CallbackHandler(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) owner.getApplication()).sessionHelper = config;
        if (owner instanceof Server_Activity_HB) {
            ((Server_Activity_HB) owner).applyConfig(config);
        } else if (owner instanceof Server_Activity_BN) {
            ((Server_Activity_BN) owner).applySettings(config);
        } else if (owner instanceof Server_Activity_FO) {
            Server_Activity_FO a = (Server_Activity_FO) owner;
            a.cachedReferer = config.referer;
            a.cachedImage = config.image;
            a.runOnUiThread(new UiRunnable(a, 1));
        } else if (owner instanceof Server_Activity_PM) {
            ((Server_Activity_PM) owner).applyConfig(config);
        } else if (owner instanceof Server_Activity_MP) {
            ((Server_Activity_MP) owner).applySettings(config);
        } else if (owner instanceof com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) {
            ((com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) owner).applyConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) {
            ((com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) owner).applyConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) {
            ((com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) owner).applyConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) {
            ((com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) owner).applyAppConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA) {
            com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA a = (com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA) owner;
            a.baseReferer = config.referer;
            a.quality = config.quality;
            a.runOnUiThread(new UiRunnable(a, 1));
        } else if (owner instanceof com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO) {
            // --- po ---
            ((com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO) owner).applyConfig(config);
        } else if (owner instanceof Server_Activity_ZO) {
            Server_Activity_ZO a = (Server_Activity_ZO) owner;
            a.apiBaseUrl = config.apiBaseUrl;
            a.cachedHost = config.host;
            Server_Activity_ZO.reloadOnUiThread(a);
        }
    }
}
