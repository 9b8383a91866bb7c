/*
 * Keeps an ItemBinding and passes its root to the superclass without a cast.
 */
package app.home.adapter;

import Z1.o0_2;

import app.databinding.ItemBinding;

/**
 * ViewHolder for error item.
 */
public final class ErrorViewHolder extends o0_2 {
    public final ItemBinding binding;

    public ErrorViewHolder(ItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
