/*
 * Row holder for an episode item that keeps the adapter that made it and the binding whose root
 * LinearLayout is the item view.
 */
package app.account;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import android.widget.LinearLayout;

import databinding.EpisodeItemBinding;

public final class RowHolder extends ViewHolder {

    public final MultiTypeAdapter owner;

    // View binding for the row.
    public final EpisodeItemBinding binding;

    public RowHolder(MultiTypeAdapter owner, EpisodeItemBinding binding) {
        super((LinearLayout) binding.root);
        this.owner = owner;
        this.binding = binding;
    }
}
