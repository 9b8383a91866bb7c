package runnables;

import com.garvenix.orgss.Server_JO.Activity.Info_Activity_JO;

import f8.HomeDataTask;

/** Site JO's info screen after its details settings came in (kind 7): the title's page is read and shown. */
public final class UiRunnable implements Runnable {
    public final Info_Activity_JO owner;
    public final int type;

    public UiRunnable(Info_Activity_JO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        new HomeDataTask(owner, type, owner.baseUrl).run();
    }
}
