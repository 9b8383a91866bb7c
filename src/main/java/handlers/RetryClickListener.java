package handlers;

import android.app.Activity;
import android.view.View;

/** Retry button of Site JO's category list (kind 9): the screen is built again, which loads its first page. */
public final class RetryClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int type;

    public RetryClickListener(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        activity.recreate();
    }
}
