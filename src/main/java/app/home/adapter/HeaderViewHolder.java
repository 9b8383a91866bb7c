/*
 * Keeps the owning HomeSectionAdapter and a SectionBinding, passing the binding's layout, cast to
 * LinearLayout, to the superclass as the item view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import section.SectionBinding;

/**
 * ViewHolder for header item.
 */
public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final SectionBinding binding;

    public HeaderViewHolder(HomeSectionAdapter owner, SectionBinding binding) {
        super((LinearLayout) binding.layout);
        this.owner = owner;
        this.binding = binding;
    }
}
