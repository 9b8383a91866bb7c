/*
 * View holder for HomeAdapter2 around a CardOwner binding with a LinearLayout root. The root's
 * first child is clipped to its outline, so a root with no children makes the constructor throw.
 */
package app.home;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;


public final class ClippedViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter2 adapter;
    public final HomeActionBinding binding;

    public ClippedViewHolder(HomeAdapter2 homeAdapter2, HomeActionBinding cardOwner) {
        super((LinearLayout) cardOwner.root);
        this.adapter = homeAdapter2;
        this.binding = cardOwner;
        ((LinearLayout) cardOwner.root).getChildAt(0).setClipToOutline(true);
    }
}
