/*
 * View holder for a PosterGridAdapter row. The binding's ConstraintLayout root becomes the item
 * view, and the owning adapter is kept so the holder can reach it.
 */
package app.ui2;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.databinding.ConstraintBinding;

public final class ConstraintViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final ConstraintBinding binding;
    public final PosterGridAdapter owner;

    public ConstraintViewHolder(PosterGridAdapter posterGridAdapter, ConstraintBinding constraintBinding) {
        super((ConstraintLayout) constraintBinding.root);
        this.owner = posterGridAdapter;
        this.binding = constraintBinding;
    }
}
