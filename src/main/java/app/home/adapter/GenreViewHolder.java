/*
 * Builds a horizontally scrolling genre row. The constructor creates a GenreAdapter with the
 * owner's seeAllCallback and genreCallback, so actions in the nested list are reported back to
 * HomeSectionAdapter. It then attaches a horizontal LinearLayoutManager, built from the root
 * view's context, together with that adapter to the binding's FocusSafeRecyclerView.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;



import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * ViewHolder for a genre item. Holds a nested adapter fed the owner's
 * see-all and genre callbacks.
 */
public final class GenreViewHolder extends RecyclerView.ViewHolder {
    public final app.home.HomeSectionAdapter adapter;

    public GenreViewHolder(HomeSectionAdapter owner, CarouselBinding qhBinding) {
        super(qhBinding.root);
        View root = qhBinding.root;
        adapter = new app.home.HomeSectionAdapter(owner.seeAllCallback, owner.getGenreCallback());
        Context context = root.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        RecyclerView recyclerView = qhBinding.list;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Nested scrolling is off, so the inner row does not forward scroll events to the outer
        // list.
        recyclerView.setNestedScrollingEnabled(false);
    }
}
