package scroll;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;

/**
 * Paging of BO's list (kind 0): when the last card comes into view and no page is loading, the
 * next page (from the cursor of the last card) is asked for.
 */
public final class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public final List_Activity_BO owner;
    public final GridLayoutManager manager;
    public final int type;

    public EndlessScrollListener(List_Activity_BO owner, GridLayoutManager manager, int type) {
        this.owner = owner;
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0 || owner.loading || manager.findLastVisibleItemPosition() < manager.getItemCount() - 1) {
            return;
        }
        owner.loading = true;
        owner.pageNumber++;
        owner.loadPage();
    }
}
