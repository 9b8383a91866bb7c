/*
 * Holds the owning HomeSectionAdapter and a CardOwner binding, passing the binding's layout, cast
 * to LinearLayout, to the superclass as the item view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import app.trending.RowBinding;

/**
 * ViewHolder for a chip item.
 */
public final class ChipViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final RowBinding binding;

    public ChipViewHolder(HomeSectionAdapter owner, RowBinding binding) {
        super(binding.root);
        this.owner = owner;
        this.binding = binding;
    }
}
