package callbacks;

import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import http.ConfigLoader;

/**
 * Answer of a site screen's config load (kind names the screen). 6: List_Activity_BO keeps the
 * config on the application and builds its queries from it.
 */
public final class InfoFetchCallback implements ConfigLoader.Listener {
    public final android.app.Activity owner;
    public final int type;

    public InfoFetchCallback(android.app.Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onConfig(AppConfig config) {
        switch (type) {
            // --- bo ---
            case 6: {
                List_Activity_BO a = (List_Activity_BO) owner;
                ((MyApplication) a.getApplication()).sessionHelper = config;
                a.applyConfig(config);
                break;
            }
            default:
                break;
        }
    }
}
