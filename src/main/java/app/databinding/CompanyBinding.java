/*
 * The views of the company screen (layout activity_company), inflated by CompanyActivity and
 * filled by its detail load: header, logo or initials, name, counts, description, the movies and
 * series tabs, the poster grid, the empty view and the progress spinner.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

/**
 * Every view is looked up once, in the constructor, so a layout that lacks any of these ids fails
 * as soon as the binding is built, with the NullPointerException from find, rather than later when
 * the screen first touches the field.
 */
public final class CompanyBinding implements ViewBinding {
  private final FrameLayout rootView;
  public final ImageView backButton;
  public final TextView titleView;
  public final TextView collapsedTitle;
  public final ImageView logo;
  public final TextView initials;
  public final TextView title;
  public final TextView nameView;
  public final TextView counts;
  public final TextView description;
  public final LinearLayout tabs;
  public final TextView moviesTab;
  public final TextView seriesTab;
  public final RecyclerView recyclerView;
  public final TextView emptyView;
  public final ProgressBar progressBar;

  /**
   * Private, so instances come only from inflate, which hands in a root already cast to
   * FrameLayout.
   */
  private CompanyBinding(FrameLayout rootView) {
    this.rootView = rootView;
    this.backButton = find(rootView, R.id.company_screen_back);
    this.titleView = find(rootView, R.id.company_screen_toolbar_title);
    this.collapsedTitle = find(rootView, R.id.company_screen_collapsed_title);
    this.logo = find(rootView, R.id.company_screen_logo);
    this.initials = find(rootView, R.id.company_screen_initials);
    this.title = find(rootView, R.id.company_screen_title);
    this.nameView = find(rootView, R.id.company_screen_name);
    this.counts = find(rootView, R.id.company_screen_counts);
    this.description = find(rootView, R.id.company_screen_description);
    this.tabs = find(rootView, R.id.company_screen_tabs);
    this.moviesTab = find(rootView, R.id.company_screen_movies_tab);
    this.seriesTab = find(rootView, R.id.company_screen_series_tab);
    this.recyclerView = find(rootView, R.id.company_screen_grid);
    this.emptyView = find(rootView, R.id.company_screen_empty);
    this.progressBar = find(rootView, R.id.company_screen_progress);
  }

  /**
   * Covariant override of ViewBinding.getRoot, so callers get the FrameLayout type without a cast.
   */
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static CompanyBinding inflate(LayoutInflater inflater) {
    // The layout is inflated with a null parent and attachToParent false, so the root comes back
    // detached and its layout params are not resolved against any parent; the cast throws
    // ClassCastException if activity_company's root is not a FrameLayout.
    return new CompanyBinding((FrameLayout) inflater.inflate(R.layout.activity_company, null, false));
  }

  /**
   * T is inferred from the field being assigned, so a view of the wrong class fails with
   * ClassCastException at that assignment, while an absent id throws here with the id's resource
   * name.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
