package g;

import android.app.Activity;
import android.view.View;

/**
 * Back arrows of the site screens: 6 (Episeod_Activity_BN) closes the screen.
 */
public final class b_2 implements View.OnClickListener {
    public final Activity activity;
    public final int type;

    public b_2(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
