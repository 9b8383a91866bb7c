package runnables;

import android.app.Activity;

import f8.HomeDataTask;

/**
 * Site JO's info screen, once its home address (site) is known: the title's page is read and
 * shown (the shared f8.HomeDataTask).
 */
public final class DetailsRunnable implements Runnable {
    public final Activity owner;
    public final String site;
    public final int type;

    public DetailsRunnable(Activity owner, String site, int type) {
        this.owner = owner;
        this.site = site;
        this.type = type;
    }

    @Override
    public void run() {
        new HomeDataTask(owner, type, site).run();
    }
}
