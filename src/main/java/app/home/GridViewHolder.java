/*
 * View holder for HomeAdapter built on a CardOwner binding. Its root must be a FrameLayout, since
 * the constructor casts it.
 */
package app.home;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.bindings.GridViewBinding;

public final class GridViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final GridViewBinding binding;

    public GridViewHolder(HomeAdapter homeAdapter, GridViewBinding cardOwner) {
        super((FrameLayout) cardOwner.root);
        this.adapter = homeAdapter;
        this.binding = cardOwner;
    }
}
