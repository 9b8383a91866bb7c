/*
 * Keeps an r_2 binding and passes binding.J, cast to LinearLayout, to the superclass as the item
 * view.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import android.support.v4.media.session.r_2;

/**
 * ViewHolder for a row item.
 */
public final class RowViewHolder extends RecyclerView.ViewHolder {
    public final r_2 binding;

    public RowViewHolder(r_2 binding) {
        super((LinearLayout) binding.J);
        this.binding = binding;
    }
}
