/*
 * Keeps the owning HomeSectionAdapter and an AdItemBinding, handing the binding's layout, cast to
 * LinearLayout, to the superclass as the item view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import app.suggestions.SuggestionBinding;

/**
 * ViewHolder whose root is the binding's LinearLayout.
 */
public final class ProgressViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final SuggestionBinding binding;

    public ProgressViewHolder(HomeSectionAdapter owner, SuggestionBinding binding) {
        super(binding.root);
        this.owner = owner;
        this.binding = binding;
    }
}
