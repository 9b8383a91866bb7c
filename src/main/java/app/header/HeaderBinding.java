package app.header;

import android.widget.LinearLayout;

/** The header skeleton row of the search list (item_header_skeleton); only its root is used. */
public final class HeaderBinding {
    public final LinearLayout root;

    public HeaderBinding(LinearLayout root) {
        this.root = root;
    }
}
