/*
 * One binding class for two layouts: the detail screen's episode row (item_episode, built by
 * EpisodeAdapter and read through EpisodeViewHolder) and the home screen's section row (built by
 * HomeAdapter2 through the no-argument constructor and filled field by field).
 */
package app.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.google.android.material.imageview.ShapeableImageView;

public final class EpisodeItemBinding {
  public LinearLayout root;

  // Episode row.
  public LinearLayout container;
  public TextView numberText;
  public ImageView actionButton;
  public TextView titleText;
  public TextView descriptionText;
  public TextView durationText;
  public ShapeableImageView thumbnail;

  // Section row.
  public ImageView flagIcon;
  public ImageView icon;
  public FocusSafeRecyclerView posterList;
  public LinearLayout showAllButton;
  public TextView emptyMessage;
  public TextView title;

  public EpisodeItemBinding() {
  }

  public EpisodeItemBinding(LinearLayout container, TextView numberText, ImageView actionButton,
      TextView titleText, TextView descriptionText, TextView durationText,
      ShapeableImageView thumbnail) {
    this.root = container;
    this.container = container;
    this.numberText = numberText;
    this.actionButton = actionButton;
    this.titleText = titleText;
    this.descriptionText = descriptionText;
    this.durationText = durationText;
    this.thumbnail = thumbnail;
  }
}
