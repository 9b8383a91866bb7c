/*
 * The views of the library list screens (My List, My Ratings), laid out like the carry screen: a
 * title with back and clear buttons over a poster grid, and an empty state with icon, title and
 * message.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

/**
 * Built only through inflate, which always uses activity_carry, so the library screens share that
 * layout's ids: the clear button is its menu_button and titleText its selection_title.
 */
public final class LibraryGridBinding {
    public final LinearLayout root;
    public final ImageView backButton;
    public final ImageView clearButton;
    public final RecyclerView recyclerView;
    public final LinearLayout emptyState;
    public final ImageView emptyIcon;
    public final TextView emptyTitle;
    public final TextView emptyMessage;
    public final TextView titleText;

    private LibraryGridBinding(LinearLayout root, ImageView backButton, ImageView clearButton,
            RecyclerView recyclerView, LinearLayout emptyState, ImageView emptyIcon,
            TextView emptyTitle, TextView emptyMessage, TextView titleText) {
        this.root = root;
        this.backButton = backButton;
        this.clearButton = clearButton;
        this.recyclerView = recyclerView;
        this.emptyState = emptyState;
        this.emptyIcon = emptyIcon;
        this.emptyTitle = emptyTitle;
        this.emptyMessage = emptyMessage;
        this.titleText = titleText;
    }

    public static LibraryGridBinding inflate(LayoutInflater inflater) {
        // Null parent and no attach, so the root comes back detached; the cast requires
        // activity_carry's root to be a LinearLayout.
        View root = inflater.inflate(R.layout.activity_carry, null, false);
        // Every id is resolved in argument order before the constructor runs, so the first missing
        // id stops inflation, and the exception names that id.
        return new LibraryGridBinding((LinearLayout) root,
                find(root, R.id.back_button),
                find(root, R.id.menu_button),
                find(root, R.id.recycler_view),
                find(root, R.id.empty_state),
                find(root, R.id.empty_icon),
                find(root, R.id.empty_title),
                find(root, R.id.empty_subtitle),
                find(root, R.id.selection_title));
    }

    /**
     * T is inferred from the constructor parameter it feeds: an absent id throws
     * NullPointerException with the resource name, and a view of another class fails with
     * ClassCastException at the call.
     */
    private static <T extends View> T find(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
