/*
 * Holds the owning HomeSectionAdapter and an r_2 binding, giving binding.J cast to LinearLayout to
 * the superclass, whereas the carousel holders cast J to FrameLayout.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.LinearLayout;

import android.support.v4.media.session.r_2;

/**
 * ViewHolder for a shelf item.
 */
public final class ShelfViewHolder extends RecyclerView.ViewHolder {
    public final HomeSectionAdapter owner;
    public final r_2 binding;

    public ShelfViewHolder(HomeSectionAdapter owner, r_2 binding) {
        super((LinearLayout) binding.J);
        this.owner = owner;
        this.binding = binding;
    }
}
