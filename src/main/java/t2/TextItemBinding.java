package t2;

import android.widget.TextView;
import com.garvenix.orgs.R;

/** One chip of a chip strip (layout R.layout.item_slider_chip): the chip is a single TextView. TextViewHolder holds it. */
public class TextItemBinding {
    public final TextView root;
    public final TextView label;

    public TextItemBinding(TextView label) {
        this.root = label;
        this.label = label;
    }
}
