/*
 * Builds the second horizontal chip carousel: a ChipAdapter wired to a ChipListener for the owner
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
 * ViewHolder for the second carousel section.
 */
public final class SecondCarouselViewHolder extends RecyclerView.ViewHolder {
    public final ChipAdapter adapter;

    public SecondCarouselViewHolder(HomeSectionAdapter owner, CarouselBinding qhBinding) {
        super(qhBinding.root);
        View root = qhBinding.root;
        // The 1 passed here is what separates this carousel from FirstCarouselViewHolder, which
        // passes 0 to ChipListener.
        ChipListener listener = new ChipListener(owner, 1);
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
