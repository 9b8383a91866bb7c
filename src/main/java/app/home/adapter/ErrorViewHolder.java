/*
 * Keeps an ItemBinding and passes its root to the superclass without a cast.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.ItemBinding;

/**
 * ViewHolder for error item.
 */
public final class ErrorViewHolder extends RecyclerView.ViewHolder {
    public final ItemBinding binding;

    public ErrorViewHolder(ItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
