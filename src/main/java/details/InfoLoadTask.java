package details;

import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM;

import core.AppConfig;

/**
 * Info_Activity_SM once the site's home address is known: the screen takes the site settings
 * (domain, proxy, ajax path) from the app's session settings, loading them first when the app has
 * none, and then reads its title (Info_Activity_SM.applyDetails).
 */
public final class InfoLoadTask implements Runnable {
    public final Info_Activity_SM activity;
    public final String homeUrl;
    public final int type;

    public InfoLoadTask(Info_Activity_SM activity, String homeUrl, int type) {
        this.activity = activity;
        this.homeUrl = homeUrl;
        this.type = type;
    }

    @Override
    public void run() {
        activity.mainUrl = homeUrl;
        MyApplication app = (MyApplication) activity.getApplication();
        AppConfig config = app.sessionHelper;
        if (config != null) {
            activity.applyDetails(config);
        } else {
            new http.ConfigLoader(null).load(loaded -> {
                app.sessionHelper = loaded;
                activity.applyDetails(loaded);
            });
        }
    }
}
