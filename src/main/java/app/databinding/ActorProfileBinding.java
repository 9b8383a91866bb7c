/*
 * Views of one actor's screen (activity_actor): avatar or initials, name and summary line, bio,
 * back button, error text, progress, the facts table, the scroll view and the credits grid.
 */
package app.databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * A plain holder with no inflate method and no lookup. The constructor copies its fourteen
 * arguments untouched, so any null a caller passes stays in that field.
 */
public final class ActorProfileBinding {
    public final FrameLayout root;

    public final ShapeableImageView avatar;

    public final TextView initials;

    public final TextView meta;

    public final TextView name;

    public final LinearLayout bioContainer;

    public final TextView bioText;

    public final ImageView backButton;

    public final TextView errorView;

    public final ProgressBar progressBar;

    public final LinearLayout detailsContainer;

    public final NestedScrollView scrollView;

    public final TextView creditsTitle;

    public final FocusSafeRecyclerView creditsList;

    /**
     * Parameters follow the field order. initials, meta and name are adjacent TextViews, so
     * swapping two of them at a call site compiles but shows text in the wrong view.
     */
    public ActorProfileBinding(FrameLayout root, ShapeableImageView avatar, TextView initials, TextView meta,
            TextView name, LinearLayout bioContainer, TextView bioText, ImageView backButton, TextView errorView,
            ProgressBar progressBar, LinearLayout detailsContainer, NestedScrollView scrollView,
            TextView creditsTitle, FocusSafeRecyclerView creditsList) {
        // Assignments only: no view is searched for or validated here, unlike the bindings in this
        // package that have an inflate method.
        this.root = root;
        this.avatar = avatar;
        this.initials = initials;
        this.meta = meta;
        this.name = name;
        this.bioContainer = bioContainer;
        this.bioText = bioText;
        this.backButton = backButton;
        this.errorView = errorView;
        this.progressBar = progressBar;
        this.detailsContainer = detailsContainer;
        this.scrollView = scrollView;
        this.creditsTitle = creditsTitle;
        this.creditsList = creditsList;
    }
}
