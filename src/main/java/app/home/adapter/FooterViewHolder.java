/*
 * Keeps the owning HomeSectionAdapter and a ConstraintBinding, but uses the binding's linearRoot,
 * cast to LinearLayout, as the item view, unlike BannerViewHolder, which uses constraintRoot.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import app.databinding.ConstraintBinding;

/**
 * ViewHolder for footer item.
 */
public final class FooterViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final ConstraintBinding binding;

    public FooterViewHolder(HomeSectionAdapter owner, ConstraintBinding binding) {
        super((LinearLayout) binding.linearRoot);
        this.owner = owner;
        this.binding = binding;
    }
}
