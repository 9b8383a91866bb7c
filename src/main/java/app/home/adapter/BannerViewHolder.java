/*
 * Keeps the owning HomeSectionAdapter and a ConstraintBinding, and hands the binding's
 * constraintRoot, cast to ConstraintLayout, to the superclass constructor as the item view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.databinding.ConstraintBinding;

/**
 * ViewHolder whose root is the binding's ConstraintLayout.
 */
public final class BannerViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final ConstraintBinding binding;

    public BannerViewHolder(HomeSectionAdapter owner, ConstraintBinding binding) {
        super((ConstraintLayout) binding.constraintRoot);
        this.owner = owner;
        this.binding = binding;
    }
}
