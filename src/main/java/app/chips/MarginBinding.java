package app.chips;

import android.widget.TextView;

/** One chip of a chip strip (layout 2131558517): the chip is a single TextView. */
public final class MarginBinding {
    public final TextView root;
    public final TextView label;

    public MarginBinding(TextView label) {
        this.root = label;
        this.label = label;
    }
}
