/*
 * The views of the notifications screen (layout activity_notifications) under the names
 * NotificationsActivity and its handlers read: avatarImage is the back button, separatorView
 * clears the list, emailLabel marks everything read, the four switches are the movies, series,
 * channels and general categories, bottomDivider is the list, and switchContainer is the empty
 * state with its message (versionLabel), retry (phoneLabel) and sign-in (nameLabel) labels.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * The constructor is private, so inflate is the only way to get an instance. Every field is final
 * and set once, so a binding always refers to views of the single layout it inflated itself.
 */
public final class NotificationsBinding implements ViewBinding {
  /**
   * This is kept private and reached through getRoot, which hands it back typed as LinearLayout.
   */
  private final LinearLayout rootView;
  public final ImageView avatarImage;
  public final ImageView separatorView;
  public final TextView emailLabel;
  public final SwitchCompat notificationsSwitch;
  public final SwitchCompat darkModeSwitch;
  public final SwitchCompat autoplaySwitch;
  public final SwitchCompat subtitlesSwitch;
  public final FocusSafeRecyclerView bottomDivider;
  public final LinearLayout switchContainer;
  public final TextView versionLabel;
  public final TextView phoneLabel;
  public final TextView nameLabel;

  /**
   * These parameters must follow the order of the find calls in inflate. The four SwitchCompat
   * parameters share a type, so moving one id in inflate silently rebinds a category switch rather
   * than failing to compile.
   */
  private NotificationsBinding(LinearLayout rootView, ImageView avatarImage, ImageView separatorView,
      TextView emailLabel, SwitchCompat notificationsSwitch, SwitchCompat darkModeSwitch,
      SwitchCompat autoplaySwitch, SwitchCompat subtitlesSwitch, FocusSafeRecyclerView bottomDivider,
      LinearLayout switchContainer, TextView versionLabel, TextView phoneLabel, TextView nameLabel) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.separatorView = separatorView;
    this.emailLabel = emailLabel;
    this.notificationsSwitch = notificationsSwitch;
    this.darkModeSwitch = darkModeSwitch;
    this.autoplaySwitch = autoplaySwitch;
    this.subtitlesSwitch = subtitlesSwitch;
    this.bottomDivider = bottomDivider;
    this.switchContainer = switchContainer;
    this.versionLabel = versionLabel;
    this.phoneLabel = phoneLabel;
    this.nameLabel = nameLabel;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The cast assumes the layout's root is a LinearLayout; if the root changes type, this throws
   * ClassCastException. Every id below is required, so the layout and this binding must change
   * together, or inflation fails with the NullPointerException from find.
   */
  public static NotificationsBinding inflate(LayoutInflater inflater) {
    // With no parent, the root is returned detached, and its own layout parameters have no parent
    // layout to be resolved against.
    View root = inflater.inflate(R.layout.activity_notifications, null, false);
    return new NotificationsBinding((LinearLayout) root,
        find(root, R.id.notifications_back),
        find(root, R.id.notifications_clear),
        find(root, R.id.notifications_mark_read),
        find(root, R.id.notifications_movies),
        find(root, R.id.notifications_series),
        find(root, R.id.notifications_channels),
        find(root, R.id.notifications_general),
        find(root, R.id.notifications_list),
        find(root, R.id.notifications_empty),
        find(root, R.id.notifications_message),
        find(root, R.id.notifications_retry),
        find(root, R.id.notifications_sign_in));
  }

  /**
   * T is inferred from the parameter slot each result fills. A view whose type does not match is
   * therefore reported as a ClassCastException at that call in inflate, not here.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      // The message carries the full resource name, ending in a form such as
      // id/notifications_list, so a crash log names the exact missing view.
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
