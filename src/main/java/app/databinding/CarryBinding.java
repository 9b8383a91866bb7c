/*
 * Views of the continue-watching screen (activity_carry): back and menu buttons, the action text,
 * the list, the empty state with its icon, title and subtitle, and the selection title.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class CarryBinding {
    public final LinearLayout root;

    public final ImageView backButton;

    public final ImageView menuButton;

    public final TextView actionText;

    public final FocusSafeRecyclerView recyclerView;

    public final LinearLayout emptyState;

    public final ImageView emptyIcon;

    public final TextView emptyTitle;

    public final TextView emptySubtitle;

    public final TextView selectionTitle;

    public CarryBinding(LinearLayout root, ImageView backButton, ImageView menuButton, TextView actionText,
            FocusSafeRecyclerView recyclerView, LinearLayout emptyState, ImageView emptyIcon, TextView emptyTitle,
            TextView emptySubtitle, TextView selectionTitle) {
        this.root = root;
        this.backButton = backButton;
        this.menuButton = menuButton;
        this.actionText = actionText;
        this.recyclerView = recyclerView;
        this.emptyState = emptyState;
        this.emptyIcon = emptyIcon;
        this.emptyTitle = emptyTitle;
        this.emptySubtitle = emptySubtitle;
        this.selectionTitle = selectionTitle;
    }
}
