package tasks;

import android.util.Log;

import com.garvenix.orgss.Server_DS.Activity.Info_Activity_DS;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import http.ConfigLoader;

/**
 * Site DS's info screen, once the site's home address is known (kind 7): the title's details are
 * asked for with the session settings the application holds, or, when it holds none yet, once
 * they are loaded.
 */
public final class DomainRunnable implements Runnable {
    public final Info_Activity_DS activity;
    public final String domain;
    public final int kind;

    public DomainRunnable(Info_Activity_DS activity, String domain, int kind) {
        this.activity = activity;
        this.domain = domain;
        this.kind = kind;
    }

    @Override
    public void run() {
        Log.d("dramaslayer_home", String.valueOf(domain));
        MyApplication app = (MyApplication) activity.getApplication();
        AppConfig config = app.sessionHelper;
        if (config != null) {
            activity.applyDetails(config);
        } else {
            new ConfigLoader(null).load(loaded -> {
                app.sessionHelper = loaded;
                activity.applyDetails(loaded);
            });
        }
    }
}
