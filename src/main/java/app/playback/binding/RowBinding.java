/*
 * The views of one source row (layout R.layout.item_source) that SourceAdapter finds by id: the LinearLayout
 * root, the check icon and dot shown on the selected row, and the title and quality texts. kind is
 * the layout variant its caller names (4 for the source row).
 */
package app.playback.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garvenix.orgs.R;

public final class RowBinding {
    public final LinearLayout root;
    public final ImageView checkIcon;
    public final View dot;
    public final TextView titleText;
    public final TextView qualityText;
    public final int kind;

    public RowBinding(LinearLayout root, ImageView checkIcon, View dot, TextView titleText, TextView qualityText, int kind) {
        this.root = root;
        this.checkIcon = checkIcon;
        this.dot = dot;
        this.titleText = titleText;
        this.qualityText = qualityText;
        this.kind = kind;
    }
}
