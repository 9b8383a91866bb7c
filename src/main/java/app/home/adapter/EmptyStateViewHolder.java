/*
 * Shows a ReportMessageAdapter, created with argument 1, in a horizontal FocusSafeRecyclerView;
 * unlike the other list holders it takes no HomeSectionAdapter.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ReportMessageAdapter;


import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * ViewHolder for empty state.
 */
public final class EmptyStateViewHolder extends RecyclerView.ViewHolder {
    /**
     * Field initializers run right after the superclass constructor and before the rest of the
     * constructor body, so the adapter already exists when setAdapter runs.
     */
    public final ReportMessageAdapter adapter = new ReportMessageAdapter(1);

    public EmptyStateViewHolder(CarouselBinding binding) {
        super(binding.root);
        View root = binding.root;
        Context context = root.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        RecyclerView recyclerView = binding.list;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Nested scrolling is off, so the inner list keeps its scroll events from the outer list.
        recyclerView.setNestedScrollingEnabled(false);
    }
}
