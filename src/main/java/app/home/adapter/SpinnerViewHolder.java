/*
 * Keeps a HeaderBinding and passes its container to the superclass without a cast.
 */
package app.home.adapter;

import Z1.o0_2;

import app.databinding.HeaderBinding;

/**
 * ViewHolder backed by a HeaderBinding.
 */
public final class SpinnerViewHolder extends o0_2 {
    public final HeaderBinding binding;

    public SpinnerViewHolder(HeaderBinding binding) {
        super(binding.container);
        this.binding = binding;
    }
}
