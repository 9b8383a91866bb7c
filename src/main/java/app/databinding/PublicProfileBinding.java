/*
 * The views of another user's public profile (layout activity_public_profile), inflated by
 * PublicProfileActivity: the container its loading overlay covers, back button, the content block
 * with its detail text and item rows, the loading spinner, the status line and the retry button;
 * the header, stats and achievement views that ProfileLoadCoroutine fills.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

/**
 * The constructor is private, so inflate is the only way in. Every field is final and resolved
 * once, when the binding is created.
 */
public final class PublicProfileBinding implements ViewBinding {
  private final FrameLayout rootView;
  /**
   * This is not a separate child; it is set to the root itself.
   */
  public final FrameLayout profileContainer;
  public final ImageView backButton;
  public final LinearLayout contentLayout;
  public final TextView detailText;
  public final LinearLayout itemsContainer;
  public final ProgressBar loadingView;
  public final TextView statusText;
  public final TextView retryButton;
  // The views ProfileLoadCoroutine binds a loaded profile into.
  public final TextView nameText;
  public final TextView usernameText;
  public final ImageView avatarImage;
  public final TextView avatarInitials;
  public final TextView subscriptionText;
  public final TextView bioLabel;
  public final LinearLayout statsLayout;
  public final TextView ratingsText;
  public final TextView commentsText;
  public final LinearLayout achievementsContainer;

  /**
   * The constructor resolves seventeen ids below the root, in field order. The first id the layout
   * lacks throws NullPointerException, and a view of the wrong type throws ClassCastException at
   * its own assignment.
   */
  private PublicProfileBinding(FrameLayout rootView) {
    this.rootView = rootView;
    // profileContainer and rootView are the same object. Anything done to the container, such as
    // hiding it or adding an overlay to it, therefore affects the whole screen, back button
    // included.
    this.profileContainer = rootView;
    this.backButton = find(rootView, R.id.public_profile_back);
    this.contentLayout = find(rootView, R.id.public_profile_content);
    this.detailText = find(rootView, R.id.public_profile_detail);
    this.itemsContainer = find(rootView, R.id.public_profile_items);
    this.loadingView = find(rootView, R.id.public_profile_loading);
    this.statusText = find(rootView, R.id.public_profile_status);
    this.retryButton = find(rootView, R.id.public_profile_retry);
    this.nameText = find(rootView, R.id.public_profile_name);
    this.usernameText = find(rootView, R.id.public_profile_username);
    this.avatarImage = find(rootView, R.id.public_profile_avatar);
    this.avatarInitials = find(rootView, R.id.public_profile_initials);
    this.subscriptionText = find(rootView, R.id.public_profile_subscription);
    this.bioLabel = find(rootView, R.id.public_profile_bio);
    this.statsLayout = find(rootView, R.id.public_profile_stats);
    this.ratingsText = find(rootView, R.id.public_profile_ratings);
    this.commentsText = find(rootView, R.id.public_profile_comments);
    this.achievementsContainer = find(rootView, R.id.public_profile_achievements);
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static PublicProfileBinding inflate(LayoutInflater inflater) {
    // The layout's root must be a FrameLayout or the cast throws. It is returned detached, because
    // no parent is given.
    return new PublicProfileBinding((FrameLayout) inflater.inflate(R.layout.activity_public_profile, null, false));
  }

  /**
   * Returns the child with this id or throws, naming the id's resource name. The lookup searches
   * below root, which is why profileContainer is set to the root directly instead of through find.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
