/*
 * The views of a notification row, found by HomeSectionAdapter (in the order of its constructor
 * call there).
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds the row's views exactly as handed in. Nothing here looks them up or checks them, so a
 * binding is only as complete as the arguments its caller supplies.
 */
public final class NotificationRowBinding {
  public final LinearLayout root;
  public final TextView body;
  public final ImageView actionButton;
  public final TextView contextText;
  public final View unreadDot;
  public final ImageView icon;
  public final TextView created;
  public final TextView title;

  /**
   * The arguments are positional and unchecked, so a null stays null until that field is used.
   * Because body, contextText, created and title are all TextViews, passing two of them in swapped
   * order compiles and only shows as text in the wrong place.
   */
  public NotificationRowBinding(LinearLayout root, TextView body, ImageView actionButton,
      TextView contextText, View unreadDot, ImageView icon, TextView created, TextView title) {
    this.root = root;
    this.body = body;
    this.actionButton = actionButton;
    this.contextText = contextText;
    this.unreadDot = unreadDot;
    this.icon = icon;
    this.created = created;
    this.title = title;
  }
}
