package o7;

import android.view.Window;

import androidx.core.view.WindowCompat;

/** The window setup of the older app's screens drawn edge to edge (API 35 and up). */
public final class WindowUtils {
    private WindowUtils() {
    }

    /** Lets the content draw behind the system bars; the caller pads it by their insets. */
    public static void enableEdgeToEdge(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }
}
