package app.home.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

/** A search section header (item_section_header): its title and its optional action link. */
public final class HeaderRowBinding {
    public final LinearLayout root;
    public final TextView title;
    public final TextView action;

    public HeaderRowBinding(LinearLayout root, TextView title, TextView action) {
        this.root = root;
        this.title = title;
        this.action = action;
    }
}
