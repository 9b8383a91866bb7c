/*
 * View holder that keeps only an AdItemBinding, with no adapter reference, and uses its
 * FrameLayout root as the item view.
 */
package app.home;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import appset.client.AdItemBinding;

public final class FrameViewHolder extends RecyclerView.ViewHolder {

    public final AdItemBinding binding;

    public FrameViewHolder(AdItemBinding adItemBinding) {
        super((FrameLayout) adItemBinding.root);
        this.binding = adItemBinding;
    }
}
