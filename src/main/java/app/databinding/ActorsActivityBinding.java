/*
 * Views of the list screens laid out by activity_actors (actors, companies, a catalog section):
 * back and retry buttons, the list, the footer and page loaders, the footer (error state) and the
 * title. inflate looks each one up and fails with the resource name of a missing one.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBindings;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.garvenix.orgs.R;

public final class ActorsActivityBinding {
    public final LinearLayout root;

    public final ImageView backButton;

    public final TextView retryButton;

    public final FocusSafeRecyclerView recycler;

    public final ProgressBar footerLoader;

    public final ProgressBar pageLoader;

    public final LinearLayout footer;

    public final TextView titleView;

    /** The page loader, list and footer under the names the actors list's loader reads. */
    public final ProgressBar progress;

    public final FocusSafeRecyclerView list;

    public final LinearLayout stateView;

    public ActorsActivityBinding(LinearLayout root, ImageView backButton, TextView retryButton,
            FocusSafeRecyclerView recycler, ProgressBar footerLoader, ProgressBar pageLoader,
            LinearLayout footer, TextView titleView) {
        this.root = root;
        this.backButton = backButton;
        this.retryButton = retryButton;
        this.recycler = recycler;
        this.footerLoader = footerLoader;
        this.pageLoader = pageLoader;
        this.footer = footer;
        this.titleView = titleView;
        this.progress = pageLoader;
        this.list = recycler;
        this.stateView = footer;
    }

    public static ActorsActivityBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_actors, null, false);
        return new ActorsActivityBinding((LinearLayout) root,
                find(root, R.id.back_button_2), find(root, R.id.retry_button_2), find(root, R.id.recycler),
                find(root, R.id.progress_2), find(root, R.id.page_loader), find(root, R.id.error_state),
                find(root, R.id.title_view_6));
    }

    private static <T extends View> T find(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
