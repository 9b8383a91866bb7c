/*
 * View holder for HomeAdapter whose item view is a ButtonLayout, kept typed so callers need no
 * cast.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final ButtonLayout itemView;

    public ItemViewHolder(HomeAdapter homeAdapter, ButtonLayout buttonLayout) {
        super(buttonLayout);
        this.adapter = homeAdapter;
        this.itemView = buttonLayout;
    }
}
