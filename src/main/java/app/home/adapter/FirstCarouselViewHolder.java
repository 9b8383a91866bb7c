/*
 * Builds the first horizontal chip carousel: a ChipAdapter wired to a ChipListener for the owner
 * is attached to the binding's FocusSafeRecyclerView with a horizontal LinearLayoutManager.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui2.ChipAdapter;


import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * ViewHolder for the first carousel section.
 */
public final class FirstCarouselViewHolder extends RecyclerView.ViewHolder {
    public final ChipAdapter adapter;

    public FirstCarouselViewHolder(HomeSectionAdapter owner, CarouselBinding qhBinding) {
        super(qhBinding.root);
        View root = qhBinding.root;
        // This holder passes 0 to ChipListener while SecondCarouselViewHolder passes 1, which is
        // the only wiring difference between the two carousels.
        ChipListener listener = new ChipListener(owner, 0);
        adapter = new ChipAdapter(listener);
        Context context = root.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        RecyclerView recyclerView = qhBinding.list;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Nested scrolling is off, so horizontal scrolling inside the carousel is not reported to
        // the enclosing scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
    }
}
