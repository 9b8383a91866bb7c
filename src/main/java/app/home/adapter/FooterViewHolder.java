/*
 * Keeps the owning HomeSectionAdapter and a ConstraintBinding, but uses the binding's linearRoot,
 * cast to LinearLayout, as the item view, unlike BannerViewHolder, which uses constraintRoot.
 */
package app.home.adapter;

import Z1.o0_2;

import android.widget.LinearLayout;

import app.databinding.ConstraintBinding;

/**
 * ViewHolder for footer item.
 */
public final class FooterViewHolder extends o0_2 {
    public final HomeSectionAdapter owner;
    public final ConstraintBinding binding;

    public FooterViewHolder(HomeSectionAdapter owner, ConstraintBinding binding) {
        super((LinearLayout) binding.linearRoot);
        this.owner = owner;
        this.binding = binding;
    }
}
