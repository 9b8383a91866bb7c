/*
 * View holder for HomeAdapter that keeps an ItemBinding and uses its root, without any cast, as
 * the item view.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.ItemBinding;

public final class FooterViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final ItemBinding binding;

    public FooterViewHolder(HomeAdapter homeAdapter, ItemBinding itemBinding) {
        super(itemBinding.root);
        this.adapter = homeAdapter;
        this.binding = itemBinding;
    }
}
