/*
 * Keeps the owning HomeSectionAdapter and an AdItemBinding, handing the binding's layout, cast to
 * LinearLayout, to the superclass as the item view.
 */
package app.home.adapter;

import Z1.o0_2;

import android.widget.LinearLayout;

import appset.client.AdItemBinding;

/**
 * ViewHolder whose root is the binding's LinearLayout.
 */
public final class ProgressViewHolder extends o0_2 {
    public final HomeSectionAdapter owner;
    public final AdItemBinding binding;

    public ProgressViewHolder(HomeSectionAdapter owner, AdItemBinding binding) {
        super((LinearLayout) binding.layout);
        this.owner = owner;
        this.binding = binding;
    }
}
