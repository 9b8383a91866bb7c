/*
 * View holder for HomeAdapter built from an EpisodeItemBinding. The binding's root becomes the
 * item view and must be a LinearLayout, otherwise the cast throws ClassCastException.
 */
package app.home;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.EpisodeItemBinding;

public final class SectionViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final EpisodeItemBinding binding;

    public SectionViewHolder(HomeAdapter homeAdapter, EpisodeItemBinding episodeItemBinding) {
        super((LinearLayout) episodeItemBinding.root);
        this.adapter = homeAdapter;
        this.binding = episodeItemBinding;
    }
}
