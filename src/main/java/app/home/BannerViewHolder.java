/*
 * View holder for HomeAdapter that wraps a HomeLayoutCache binding. Its root becomes the item view
 * and must be a LinearLayout for the cast to succeed.
 */
package app.home;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.data.HomeLayoutCache;

public final class BannerViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final HomeLayoutCache binding;

    public BannerViewHolder(HomeAdapter homeAdapter, HomeLayoutCache homeLayoutCache) {
        super((LinearLayout) homeLayoutCache.root);
        this.adapter = homeAdapter;
        this.binding = homeLayoutCache;
    }
}
