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

    /** The same padding, under the name Site JO's screens call it by. */
    public static void v(int mode, View view) {
        applyInsets(mode, view);
    }

    /** A page request of a server screen, sent with one header (name, value). */
    public static f3.RequestConfig buildRequest(String url, String name, String value) {
        f3.RequestConfig config = new f3.RequestConfig(url);
        if ("Referer".equalsIgnoreCase(name)) {
            config.referer = value;
        } else {
            config.header(name, value);
        }
        return config;
    }

    /** A GET request of url sent with the one header given (the value as given). */
    public static f3.HeaderRequestBuilder withHeader(String url, String name, String value) {
        f3.HeaderRequestBuilder builder = new f3.HeaderRequestBuilder(url);
        builder.header(name, value);
        return builder;
    }
}
