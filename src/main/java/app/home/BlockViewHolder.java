/*
 * Holds one card row for HomeAdapter and keeps its CardBinding; the binding's root must be a
 * LinearLayout, or the constructor's cast throws.
 */
package app.home;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.task3.CardBinding;

public final class BlockViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final CardBinding binding;

    public BlockViewHolder(HomeAdapter homeAdapter, CardBinding cardBinding) {
        super((LinearLayout) cardBinding.root);
        this.adapter = homeAdapter;
        this.binding = cardBinding;
    }
}
