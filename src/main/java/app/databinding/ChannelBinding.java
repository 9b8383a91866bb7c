/*
 * One binding class for three layouts: the radio channel row (built by MultiTypeAdapter and read
 * by RadioChannelHolder), the match list's league header row (built by HomeSectionAdapter and read
 * through ListHeaderHolder) and the report dialog's attach area (layout attach_area, bound by
 * bind() and read by SupportImageHolder). Each constructor fills the fields of its own layout and
 * leaves the others null.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

public final class ChannelBinding {
  public final View root;

  // Radio channel row.
  public ImageView icon;
  public TextView title;
  public TextView subtitle;
  public TextView progressText;
  public FrameLayout iconFrame;

  // League header row.
  public ImageView arrow;
  public View liveDot;
  public ImageView logo;

  // Attach area.
  public TextView actionPrimary;
  public TextView actionSecondary;
  public TextView actionTertiary;
  public ImageView imagePreview;
  public FrameLayout previewContainer;
  public TextView statusText;

  public ChannelBinding(LinearLayout root, ImageView icon, TextView title, TextView subtitle,
      TextView progressText, FrameLayout iconFrame) {
    this.root = root;
    this.icon = icon;
    this.title = title;
    this.subtitle = subtitle;
    this.progressText = progressText;
    this.iconFrame = iconFrame;
  }

  public ChannelBinding(LinearLayout root, ImageView arrow, TextView subtitle, View liveDot,
      ImageView logo, TextView title) {
    this.root = root;
    this.arrow = arrow;
    this.subtitle = subtitle;
    this.liveDot = liveDot;
    this.logo = logo;
    this.title = title;
  }

  public ChannelBinding(LinearLayout root, TextView actionPrimary, TextView actionSecondary,
      TextView actionTertiary, ImageView imagePreview, FrameLayout previewContainer,
      TextView statusText) {
    this.root = root;
    this.actionPrimary = actionPrimary;
    this.actionSecondary = actionSecondary;
    this.actionTertiary = actionTertiary;
    this.imagePreview = imagePreview;
    this.previewContainer = previewContainer;
    this.statusText = statusText;
  }

  /** Binds the attach area included in the report dialog's layout. */
  public static ChannelBinding bind(View root) {
    return new ChannelBinding((LinearLayout) root,
        find(root, R.id.attach_action_primary), find(root, R.id.attach_action_secondary),
        find(root, R.id.attach_action_tertiary), find(root, R.id.attach_image_preview),
        find(root, R.id.attach_preview_container), find(root, R.id.attach_status_text));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
