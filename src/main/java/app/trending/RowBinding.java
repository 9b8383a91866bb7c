/*
 * Holds the five views of a trending search row; the constructor only stores them.
 */
package app.trending;

import android.widget.LinearLayout;
import android.widget.TextView;

/** A trending search entry (item_trending): rank badge, title, subtitle and trending label. */
public final class RowBinding {
    public final LinearLayout root;
    public final TextView rankBadge;
    public final TextView subtitle;
    public final TextView title;
    public final TextView trendingLabel;

    /**
     * Subtitle comes before title in the parameters; both are TextViews, so swapped arguments
     * still compile.
     */
    public RowBinding(LinearLayout root, TextView rankBadge, TextView subtitle, TextView title, TextView trendingLabel) {
        this.root = root;
        this.rankBadge = rankBadge;
        this.subtitle = subtitle;
        this.title = title;
        this.trendingLabel = trendingLabel;
    }
}
