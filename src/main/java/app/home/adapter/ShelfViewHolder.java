/*
 * Holds the owning HomeSectionAdapter and a HeaderRowBinding, giving its LinearLayout root to
 * the superclass, whereas the carousel holders give their FrameLayout root.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;


/**
 * ViewHolder for a shelf item.
 */
public final class ShelfViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final HeaderRowBinding binding;

    public ShelfViewHolder(HomeSectionAdapter owner, HeaderRowBinding binding) {
        super(binding.root);
        this.owner = owner;
        this.binding = binding;
    }
}
