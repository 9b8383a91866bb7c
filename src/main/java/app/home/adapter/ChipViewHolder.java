/*
 * Holds the owning HomeSectionAdapter and a CardOwner binding, passing the binding's layout, cast
 * to LinearLayout, to the superclass as the item view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import ads.client.CardOwner;

/**
 * ViewHolder for a chip item.
 */
public final class ChipViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final CardOwner binding;

    public ChipViewHolder(HomeSectionAdapter owner, CardOwner binding) {
        super((LinearLayout) binding.layout);
        this.owner = owner;
        this.binding = binding;
    }
}
