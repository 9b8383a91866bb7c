/*
 * One class handles both buttons of the notifications prompt, and the mode picks the action; the
 * dialog is dismissed whichever button was pressed.
 */
package listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.garvenix.orgss.Server_MO.Activity.MainActivity;

/** The notifications prompt: mode 1 opens the app's notification settings, mode 0 closes it. */
public class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public PermissionDialogListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 1) {
            // The notification settings screen reads which app to show from EXTRA_APP_PACKAGE, so
            // the package name must travel with the intent.
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
        dialog.dismiss();
    }
}
