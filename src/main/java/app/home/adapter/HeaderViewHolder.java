/*
 * Keeps the owning HomeSectionAdapter and a SectionBinding, passing the binding's layout, cast to
 * LinearLayout, to the superclass as the item view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import app.header.HeaderBinding;

/**
 * ViewHolder for header item.
 */
public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final HeaderBinding binding;

    public HeaderViewHolder(HomeSectionAdapter owner, HeaderBinding binding) {
        super(binding.root);
        this.owner = owner;
        this.binding = binding;
    }
}
