package tasks;

import com.garvenix.orgss.Server_PO.Activity.Info_Activity_PO;

import f8.HomeDataTask;

/**
 * UI step of Info_Activity_PO once its settings are in (kind 6): the title is loaded again
 * under the site address the settings name.
 */
public final class ActivityTask implements Runnable {
    public final Info_Activity_PO activity;
    public final int kind;

    public ActivityTask(Info_Activity_PO activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        new HomeDataTask(activity, activity.domain, 5).run();
    }
}
