/*
 * Holds a header's image, container and label; the constructor takes the image before the
 * container, so its argument order differs from the field order.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HeaderBinding {
    public final LinearLayout container;

    public final ImageView image;

    public final TextView label;

    public HeaderBinding(ImageView image, LinearLayout container, TextView label) {
        this.container = container;
        this.image = image;
        this.label = label;
    }
}
