/*
 * The views of the profile edit screen (layout activity_profile_edit), inflated by ProfileActivity:
 * back button, avatar frame with image, initials and edit badge, the change-photo text, the name
 * label, the name, username and email inputs, the message line, the status line and the save button.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

/**
 * Unlike the bindings that take their views as arguments, this constructor looks every view up
 * itself from the root it is given.
 */
public final class ProfileBinding implements ViewBinding {
  private final ScrollView rootView;
  public final ImageView backButton;
  public final FrameLayout avatarFrame;
  public final ImageView avatarImage;
  public final TextView avatarInitials;
  public final ImageView editAvatarButton;
  public final TextView changePhotoButton;
  public final TextView nameLabel;
  public final EditText nameInput;
  public final EditText usernameInput;
  public final EditText emailInput;
  public final TextView messageText;
  public final TextView statusText;
  public final TextView saveButton;

  /**
   * Lookups run in field order, and the first missing id throws, so no half-filled binding is ever
   * returned. Each find takes its view type from the field it assigns, so a type mismatch throws
   * ClassCastException here.
   */
  private ProfileBinding(ScrollView rootView) {
    this.rootView = rootView;
    this.backButton = find(rootView, R.id.profile_edit_back);
    this.avatarFrame = find(rootView, R.id.profile_edit_avatar_frame);
    this.avatarImage = find(rootView, R.id.profile_edit_avatar);
    this.avatarInitials = find(rootView, R.id.profile_edit_initials);
    this.editAvatarButton = find(rootView, R.id.profile_edit_avatar_edit);
    this.changePhotoButton = find(rootView, R.id.profile_edit_change_photo);
    this.nameLabel = find(rootView, R.id.profile_edit_name_label);
    this.nameInput = find(rootView, R.id.profile_edit_name);
    this.usernameInput = find(rootView, R.id.profile_edit_username);
    this.emailInput = find(rootView, R.id.profile_edit_email);
    this.messageText = find(rootView, R.id.profile_edit_message);
    this.statusText = find(rootView, R.id.profile_edit_status);
    this.saveButton = find(rootView, R.id.profile_edit_save);
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static ProfileBinding inflate(LayoutInflater inflater) {
    // The layout's root must be a ScrollView or the cast throws. It is inflated with no parent and
    // left unattached, so placing it on screen is up to the caller.
    return new ProfileBinding((ScrollView) inflater.inflate(R.layout.activity_profile_edit, null, false));
  }

  /**
   * Returns the child with this id, or throws NullPointerException with the id's resource name so
   * the missing view is named in the log.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
