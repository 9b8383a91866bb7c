package pe;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

/**
 * A page read by one of Server_Activity_SM's lookups; its sources are listed (SourceListener).
 * Kind 0 is the episode's own page: when it can't be read the retry row shows.
 */
public final class SourceCallback extends SourceListener {
    public SourceCallback(Server_Activity_SM activity, String url, int type) {
        super(activity, url, type);
    }

    @Override
    public void onError(Exception e) {
        if (type != 0) {
            super.onError(e);
            return;
        }
        activity.runOnUiThread(() -> {
            activity.progressView.setVisibility(android.view.View.GONE);
            Server_Activity_SM.showRetry(activity);
        });
    }
}
