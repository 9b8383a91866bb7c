package connection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Network checks of the site screens: whether this app may watch the network for a screen that
 * waits for it to come up.
 */
public final class ConnectionHelper {
    public static Context appContext;

    private ConnectionHelper() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean canMonitorNetwork(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
