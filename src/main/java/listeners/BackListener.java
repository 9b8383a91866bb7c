package listeners;

import android.app.Activity;
import android.view.View;

/** The back button of Server_Activity_PO (kind 1): it closes the screen. */
public final class BackListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public BackListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
