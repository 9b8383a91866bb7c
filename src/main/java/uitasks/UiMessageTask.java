package uitasks;

import android.app.Activity;
import android.widget.Toast;

/** Shows a short message over a site screen (run on the main thread). */
public final class UiMessageTask implements Runnable {
    public final Activity activity;
    public final String message;
    public final int type;

    public UiMessageTask(Activity activity, String message, int type) {
        this.activity = activity;
        this.message = message;
        this.type = type;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
