/*
 * Holds the views of the home page: a FrameLayout root around the swipe-refresh list of sections
 * and a placeholder with a message, shown when there is nothing to list.
 */
package app.databinding;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class HomeBinding {
  public final FrameLayout root;
  public final SwipeRefreshLayout swipeRefresh;
  public final RecyclerView recyclerView;
  public final FrameLayout placeholderLayout;
  public final TextView message;

  public HomeBinding(FrameLayout root, SwipeRefreshLayout swipeRefresh, RecyclerView recyclerView,
      FrameLayout placeholderLayout, TextView message) {
    this.root = root;
    this.swipeRefresh = swipeRefresh;
    this.recyclerView = recyclerView;
    this.placeholderLayout = placeholderLayout;
    this.message = message;
  }
}
