/*
 * Holds everything needed to open a detail screen, so the launch can run later as a Runnable. run
 * picks one of two DetailUtils intent builders and starts the result from the captured activity.
 */
package app.jobs;

import android.app.Activity;
import android.content.Intent;

import app.detail.DetailUtils;

/** Opens the detail screen from the given activity unless it is finishing or destroyed. */
public final class DetailLaunchTask implements Runnable {
    public final Activity activity;
    public final boolean useAlternate;
    public final String id;
    public final String path;
    public final String title;
    public final String artUrl;
    public final String mediaType;

    public DetailLaunchTask(Activity activity, boolean useAlternate, String id, String path,
                     String title, String artUrl, String mediaType) {
        this.activity = activity;
        this.useAlternate = useAlternate;
        this.id = id;
        this.path = path;
        this.title = title;
        this.artUrl = artUrl;
        this.mediaType = mediaType;
    }

    @Override
    public final void run() {
        Activity host = activity;
        // The check happens when the task runs, not when it is built, because the activity may
        // have begun finishing in between. In that case nothing is started.
        if (host.isFinishing() || host.isDestroyed()) return;
        // true selects navRootDetailIntent and false selects detailIntent. Both get the same six
        // arguments in the same order.
        Intent intent = useAlternate
                ? DetailUtils.navRootDetailIntent(host, id, path, title, artUrl, mediaType)
                : DetailUtils.detailIntent(host, id, path, title, artUrl, mediaType);
        host.startActivity(intent);
    }
}
