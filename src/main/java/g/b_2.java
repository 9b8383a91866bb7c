package g;

import android.app.Activity;
import android.view.View;

/**
 * Back arrows of the site screens close the screen; 1 is the retry button of an episode screen,
 * which builds the screen again.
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
        if (type == 1) {
            activity.recreate();
        } else {
            activity.finish();
        }
    }
}
