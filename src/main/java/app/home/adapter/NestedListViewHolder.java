/*
 * Builds a row whose nested FocusSafeRecyclerView scrolls a MultiTypeAdapter horizontally. The
 * constructor creates the adapter with the owner's searchCallback, so item actions in the inner
 * list reach the owner. It then attaches a horizontal LinearLayoutManager, built from the root
 * view's context, together with the adapter.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.MultiTypeAdapter;


import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * ViewHolder with a horizontal nested list whose adapter is fed the owner's search callback.
 */
public final class NestedListViewHolder extends RecyclerView.ViewHolder {
    public final MultiTypeAdapter adapter;

    public NestedListViewHolder(HomeSectionAdapter owner, CarouselBinding qhBinding) {
        super(qhBinding.root);
        View root = qhBinding.root;
        adapter = new MultiTypeAdapter(owner.searchCallback);
        Context context = root.getContext();
        // The false argument lays items out from start to end rather than in reverse.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        RecyclerView recyclerView = qhBinding.list;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Nested scrolling is off, so the inner list does not dispatch nested scroll events to its
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
    }
}
