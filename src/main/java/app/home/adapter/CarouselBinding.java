package app.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * A search row that holds one horizontal list (filters, chips, channels, tiles, recent searches):
 * a full-width frame around the list. The views are built in code, as the row has no layout.
 */
public final class CarouselBinding {
    public final FrameLayout root;
    public final FocusSafeRecyclerView list;

    public CarouselBinding(FrameLayout root, FocusSafeRecyclerView list) {
        this.root = root;
        this.list = list;
    }

    public static CarouselBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FocusSafeRecyclerView list = new FocusSafeRecyclerView(context);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CarouselBinding(root, list);
    }
}
