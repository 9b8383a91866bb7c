package listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garvenix.orgss.Server_MO.Activity.Auth_Activity;

/**
 * The contact screen's rows: mode 0 opens instagram, 1 telegram, 2 the server list's site, and 3
 * closes the screen. The accounts are unknown, so rows 0 and 1 open the platforms' front pages.
 */
public class AuthClickListener implements View.OnClickListener {
    public final Auth_Activity activity;
    public final int mode;

    public AuthClickListener(Auth_Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        String link;
        if (mode == 0) {
            link = "https://www.instagram.com/";
        } else if (mode == 1) {
            link = "https://t.me/";
        } else if (mode == 2) {
            link = "https://ads.example/";
        } else {
            activity.finish();
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
