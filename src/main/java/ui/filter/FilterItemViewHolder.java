/*
 * View holder for one row of a filter list: the container is passed to the base class as the item
 * view, and the title and icon views are kept for binding.
 */
package ui.filter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FilterItemViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final TextView titleView;
    public final ImageView iconView;

    public FilterItemViewHolder(ImageView imageView, LinearLayout container, TextView textView) {
        super(container);
        this.titleView = textView;
        this.iconView = imageView;
    }
}
