/*
 * Views of the watch-history screen (activity_history) that the screen keeps: back and selection
 * buttons, the count text, the list and the empty state.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class HistoryBinding {
    public final LinearLayout root;

    public final ImageView backButton;

    public final ImageView actionButton;

    public final TextView countText;

    public final FocusSafeRecyclerView recyclerView;

    public final LinearLayout emptyState;

    public HistoryBinding(LinearLayout root, ImageView backButton, ImageView actionButton, TextView countText,
            FocusSafeRecyclerView recyclerView, LinearLayout emptyState) {
        this.root = root;
        this.backButton = backButton;
        this.actionButton = actionButton;
        this.countText = countText;
        this.recyclerView = recyclerView;
        this.emptyState = emptyState;
    }
}
