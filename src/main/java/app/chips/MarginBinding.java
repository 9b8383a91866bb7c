package app.chips;

import android.widget.TextView;

/** The chip binding under the name ChipAdapter builds it by (t2.TextItemBinding holds its views). */
public final class MarginBinding extends t2.TextItemBinding {
    public MarginBinding(TextView label) {
        super(label);
    }
}
