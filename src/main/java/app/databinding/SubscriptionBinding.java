/*
 * The views of the matches list (layout subscription), bound by MatchListFragment over the view
 * that its Fragment constructor inflates.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

/**
 * bind inflates nothing: it wraps a view that already exists. Calling it twice on the same root
 * gives two bindings that point at the same views.
 */
public final class SubscriptionBinding implements ViewBinding {
  /**
   * The root is passed in rather than inflated here, and getRoot returns it unchanged.
   */
  private final LinearLayout rootView;
  public final TextView dayPrevious;
  public final TextView dayToday;
  public final TextView dayTomorrow;
  public final TextView dayPopularProvider;
  public final TextView dayLiveShowProvider;
  public final TextView dayLeagueProvider;
  public final TextView dayKingbaseProvider;
  public final TextView dayAlbashaProvider;
  /**
   * matchLeagueRail and rail are separate RecyclerViews, resolved from two different ids.
   */
  public final RecyclerView matchLeagueRail;
  public final SwipeRefreshLayout swipe;
  public final RecyclerView rail;
  public final View shimmerOverlay;
  public final TextView empty;
  public final LinearLayout error;
  public final TextView retry;
  public final ProgressBar matchesPagingSpinner;

  /**
   * Sixteen views are passed by position. Eight of the first nine are TextViews, so reordering the
   * day or provider arguments compiles and only shows as labels wired to the wrong tab.
   */
  private SubscriptionBinding(LinearLayout rootView,
      TextView dayPrevious,
      TextView dayToday,
      TextView dayTomorrow,
      TextView dayPopularProvider,
      TextView dayLiveShowProvider,
      TextView dayLeagueProvider,
      TextView dayKingbaseProvider,
      TextView dayAlbashaProvider,
      RecyclerView matchLeagueRail,
      SwipeRefreshLayout swipe,
      RecyclerView rail,
      View shimmerOverlay,
      TextView empty,
      LinearLayout error,
      TextView retry,
      ProgressBar matchesPagingSpinner) {
    this.rootView = rootView;
    this.dayPrevious = dayPrevious;
    this.dayToday = dayToday;
    this.dayTomorrow = dayTomorrow;
    this.dayPopularProvider = dayPopularProvider;
    this.dayLiveShowProvider = dayLiveShowProvider;
    this.dayLeagueProvider = dayLeagueProvider;
    this.dayKingbaseProvider = dayKingbaseProvider;
    this.dayAlbashaProvider = dayAlbashaProvider;
    this.matchLeagueRail = matchLeagueRail;
    this.swipe = swipe;
    this.rail = rail;
    this.shimmerOverlay = shimmerOverlay;
    this.empty = empty;
    this.error = error;
    this.retry = retry;
    this.matchesPagingSpinner = matchesPagingSpinner;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The root must be a LinearLayout, or the cast throws ClassCastException. Each id is searched
   * only below that root, so a view handed in from a different layout fails at its first missing
   * id with NullPointerException.
   */
  public static SubscriptionBinding bind(View root) {
    return new SubscriptionBinding((LinearLayout) root,
        find(root, R.id.match_day_previous),
        find(root, R.id.match_day_today),
        find(root, R.id.match_day_tomorrow),
        find(root, R.id.match_provider_popular),
        find(root, R.id.match_provider_live_show),
        find(root, R.id.match_provider_league),
        find(root, R.id.match_provider_kingbase),
        find(root, R.id.match_provider_albasha),
        find(root, R.id.match_league_rail),
        find(root, R.id.match_swipe),
        find(root, R.id.match_rail),
        find(root, R.id.match_shimmer_overlay),
        find(root, R.id.match_empty),
        find(root, R.id.match_error),
        find(root, R.id.match_retry),
        find(root, R.id.match_paging_spinner));
  }

  /**
   * Returns the typed child with this id or throws with the id's resource name. A view of the
   * wrong type surfaces as a ClassCastException at its call in bind.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
