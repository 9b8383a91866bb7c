package app.rows;

import android.widget.LinearLayout;
import android.widget.TextView;

/** An empty-state row (item_home_empty): the message text. */
public final class MessageBinding {
    public final LinearLayout root;
    public final TextView text;

    public MessageBinding(LinearLayout root, TextView text) {
        this.root = root;
        this.text = text;
    }
}
