package listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garvenix.orgss.Server_MO.Activity.About_Activity;

/**
 * The about screen's entries. Mode 0 shares the app's store link through the chooser; mode 1 opens
 * the app's store page, as the splash's update button does.
 */
public class AboutClickListener implements View.OnClickListener {
    public final About_Activity activity;
    public final int mode;

    public AboutClickListener(About_Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 0) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            activity.startActivity(Intent.createChooser(send, null));
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        }
    }
}
