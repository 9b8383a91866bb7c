package hb;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

/**
 * Answers of the shared config load for the site screens. 12: Server_Activity_BN keeps the config
 * on the application and applies its server settings.
 */
public final class CallbackHandler {
    public final Object owner;
    public final int type;

    public CallbackHandler(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    public void onConfig(AppConfig config) {
        Server_Activity_BN activity = (Server_Activity_BN) owner;
        ((MyApplication) activity.getApplication()).sessionHelper = config;
        activity.applySettings(config);
    }
}
