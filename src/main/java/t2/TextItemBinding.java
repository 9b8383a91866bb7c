package t2;

import android.widget.TextView;

/** One chip of a chip strip (layout 2131558517): the chip is a single TextView. TextViewHolder holds it. */
public class TextItemBinding {
    public final TextView root;
    public final TextView label;

    public TextItemBinding(TextView label) {
        this.root = label;
        this.label = label;
    }
}
