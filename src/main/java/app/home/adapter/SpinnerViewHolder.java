/*
 * Keeps a HeaderBinding and passes its container to the superclass without a cast.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.HeaderBinding;

/**
 * ViewHolder backed by a HeaderBinding.
 */
public final class SpinnerViewHolder extends RecyclerView.ViewHolder {
    public final HeaderBinding binding;

    public SpinnerViewHolder(HeaderBinding binding) {
        super(binding.container);
        this.binding = binding;
    }
}
