/*
 * Keeps an ItemQuickTileBinding and passes binding.root, cast to LinearLayout, to the superclass as the item
 * view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import com.garvenix.orgs.databinding.ItemQuickTileBinding;

/**
 * ViewHolder for a row item.
 */
public final class RowViewHolder extends RecyclerView.ViewHolder {
    public final ItemQuickTileBinding binding;

    public RowViewHolder(ItemQuickTileBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}
