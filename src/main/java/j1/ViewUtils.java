package j1;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Insets for screens drawn edge to edge. */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Pads view by the system bars' insets each time they are dispatched, so its content stays
     * clear of the status and navigation bars. mode names the calling screen; all pad alike.
     */
    public static void applyInsets(int mode, View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    // --- sm ---
    /** A GET request of url sent with the one header given (the value as given). */
    public static f3.HeaderRequestBuilder withHeader(String url, String name, String value) {
        f3.HeaderRequestBuilder builder = new f3.HeaderRequestBuilder(url);
        builder.header(name, value);
        return builder;
    }
}
