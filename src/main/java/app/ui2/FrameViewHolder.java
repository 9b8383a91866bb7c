/*
 * Wraps an AdItemBinding whose root is a FrameLayout, handing that root to the holder as its item
 * view and keeping the binding.
 */
package app.ui2;

import android.widget.FrameLayout;

import appset.client.AdItemBinding;

public final class FrameViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final AdItemBinding binding;

    public FrameViewHolder(AdItemBinding adItemBinding) {
        super((FrameLayout) adItemBinding.root);
        this.binding = adItemBinding;
    }
}
