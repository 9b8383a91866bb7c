package app.suggestions;

import android.widget.LinearLayout;
import android.widget.TextView;

/** A search suggestion row (item_suggestion): the suggested term and its "best" badge. */
public final class SuggestionBinding {
    public final LinearLayout root;
    public final TextView badge;
    public final TextView text;

    public SuggestionBinding(LinearLayout root, TextView badge, TextView text) {
        this.root = root;
        this.badge = badge;
        this.text = text;
    }
}
