/*
 * Keeps a ComponentHolder and gives its owner field, cast to LinearLayout, to the superclass as
 * the item view; no HomeSectionAdapter is kept.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import app.rows.MessageBinding;

/**
 * ViewHolder for a single row item.
 */
public final class SingleRowViewHolder extends RecyclerView.ViewHolder {
    public final MessageBinding binding;

    public SingleRowViewHolder(MessageBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
