/*
 * Keeps a ComponentHolder and gives its owner field, cast to LinearLayout, to the superclass as
 * the item view; no HomeSectionAdapter is kept.
 */
package app.home.adapter;

import Z1.o0_2;

import android.widget.LinearLayout;

import app.data.ComponentHolder;

/**
 * ViewHolder for a single row item.
 */
public final class SingleRowViewHolder extends o0_2 {
    public final ComponentHolder binding;

    public SingleRowViewHolder(ComponentHolder binding) {
        super((LinearLayout) binding.owner);
        this.binding = binding;
    }
}
