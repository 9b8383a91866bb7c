/*
 * View holder for a PosterGridAdapter row. The binding's ConstraintLayout root becomes the item
 * view, and the owning adapter is kept so the holder can reach it.
 */
package app.ui2;

import androidx.constraintlayout.widget.ConstraintLayout;

import H6.ConstraintBinding;

public final class ConstraintViewHolder extends Z1.o0_2 {
    public final ConstraintBinding binding;
    public final PosterGridAdapter owner;

    public ConstraintViewHolder(PosterGridAdapter posterGridAdapter, ConstraintBinding constraintBinding) {
        super((ConstraintLayout) constraintBinding.root);
        this.owner = posterGridAdapter;
        this.binding = constraintBinding;
    }
}
