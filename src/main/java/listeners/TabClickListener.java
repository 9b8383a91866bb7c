package listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garvenix.orgss.Server_MO.Activity.MainActivity;

/** The update dialog's buttons: mode 0 opens the direct download link shown in it, mode 1 closes it. */
public class TabClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public TabClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        if (mode == 0) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.directDownloadText.getText().toString())));
        }
        activity.updateDialog.dismiss();
    }
}
