package scroll;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.Server_JO.Activity.List_Activity_JO;

/**
 * Paging of Site JO's category list (kind 15): when the last card comes into view, no page is
 * loading and more may follow, the next page is posted.
 */
public final class ScrollListener extends RecyclerView.OnScrollListener {
    public final List_Activity_JO owner;
    public final GridLayoutManager manager;
    public final int type;

    public ScrollListener(List_Activity_JO owner, GridLayoutManager manager, int type) {
        this.owner = owner;
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0 || manager.findLastVisibleItemPosition() < manager.getItemCount() - 1) {
            return;
        }
        if (!owner.isLoading && owner.hasMore) {
            owner.isLoading = true;
            owner.page++;
            owner.loadPostJson();
        }
    }
}
