/*
 * Views of the catalog filter screen, in the order FilterFragment.bindViews finds them: the retry
 * button, the genre list and its header, the poster grid, the progress bar, the empty and error
 * states and the pull-to-refresh layout around the grid.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class ActivityListBinding {
    public final LinearLayout root;

    public final TextView retryButton;

    public final FocusSafeRecyclerView genreRecycler;

    public final View genreHeader;

    public final FocusSafeRecyclerView postersRecycler;

    public final ProgressBar progress;

    public final LinearLayout emptyState;

    public final LinearLayout errorState;

    public final SwipeRefreshLayout swipeRefresh;

    // The views under the names ui.filter.ContentLoadTask reads them by.
    public ProgressBar getProgressBar() { return progress; }
    public LinearLayout getEmptyView() { return emptyState; }
    public LinearLayout getErrorView() { return errorState; }
    public FocusSafeRecyclerView getRecyclerView() { return postersRecycler; }

    public ActivityListBinding(LinearLayout root, TextView retryButton,
            FocusSafeRecyclerView genreRecycler, View genreHeader,
            FocusSafeRecyclerView postersRecycler, ProgressBar progress, LinearLayout emptyState,
            LinearLayout errorState, SwipeRefreshLayout swipeRefresh) {
        this.root = root;
        this.retryButton = retryButton;
        this.genreRecycler = genreRecycler;
        this.genreHeader = genreHeader;
        this.postersRecycler = postersRecycler;
        this.progress = progress;
        this.emptyState = emptyState;
        this.errorState = errorState;
        this.swipeRefresh = swipeRefresh;
    }
}
