/*
 * Lays a screen's window out edge to edge: the content is drawn behind the system bars, and the
 * screen applies the bars' insets itself (the callers pass their root to ViewUtils.applyInsets
 * right after). The callers name the one step under several names.
 */
package window;

import android.view.Window;

import androidx.core.view.WindowCompat;

public final class WindowUtils {
    private WindowUtils() {
    }

    public static void enableEdgeToEdge(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    public static void applyEdgeToEdge(Window window) {
        enableEdgeToEdge(window);
    }

    public static void configure(Window window) {
        enableEdgeToEdge(window);
    }

    public static void configureWindow(Window window) {
        enableEdgeToEdge(window);
    }

    public static void e(Window window) {
        enableEdgeToEdge(window);
    }

    public static void prepareWindow(Window window) {
        enableEdgeToEdge(window);
    }

    public static void setupEdgeToEdge(Window window) {
        enableEdgeToEdge(window);
    }

    public static void setupWindow(Window window) {
        enableEdgeToEdge(window);
    }
}
