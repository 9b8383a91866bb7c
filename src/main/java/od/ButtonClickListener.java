package od;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garvenix.orgss.Server_MO.Activity.Splach_Screen;

/**
 * The splash screen's button. Mode 0 (update prompt) opens the app's store page to download the
 * update; mode 1 (retry state) starts the splash screen over, which fetches the remote text again.
 */
public class ButtonClickListener implements View.OnClickListener {
    public final Splach_Screen activity;
    public final int mode;

    public ButtonClickListener(Splach_Screen activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 0) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } else {
            activity.recreate();
        }
    }
}
