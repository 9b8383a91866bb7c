/*
 * Handles the click on the video player's download prompt button. In mode 5 it opens a store
 * search for the download manager app; in any other mode the click does nothing.
 */
package dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;

/** Mode 5: the download prompt's button opens the store's search for the download manager app. */
public class DialogClickListener implements View.OnClickListener {
    public final VideoPlayerActivity activity;
    public final int mode;

    public DialogClickListener(VideoPlayerActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 5) {
            try {
                // The market scheme needs a store app to handle it. Without one, this call throws
                // ActivityNotFoundException.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=1DM")));
            } catch (ActivityNotFoundException e) {
                // When no store app is there, the same search opens as a web page instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=1DM")));
            }
        }
    }
}
