/*
 * One binding class for four layouts: the detail screen's episode row (item_episode, built by
 * EpisodeAdapter and read through EpisodeViewHolder), the player's episode chip row (built by
 * ChipAdapter and read through ActionViewHolder), the home screen's section row (built by
 * HomeAdapter2 through the no-argument constructor and filled field by field) and the home list's
 * progress card (item_home_progress_card, built by inflate() and read through SectionViewHolder).
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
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
  public ImageView thumbnail;

  // Episode chip row.
  public TextView duration;
  public TextView number;
  public ImageView playingIcon;
  public TextView status;

  // Progress card.
  public ImageView image;
  public TextView typeLabel;
  public TextView subtitle;
  public View anchor;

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

  public EpisodeItemBinding(LinearLayout root, TextView duration, ImageView thumbnail,
      TextView number, ImageView playingIcon, TextView status, TextView title) {
    this.root = root;
    this.duration = duration;
    this.thumbnail = thumbnail;
    this.number = number;
    this.playingIcon = playingIcon;
    this.status = status;
    this.title = title;
  }

  public static EpisodeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_home_progress_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    EpisodeItemBinding binding = new EpisodeItemBinding();
    binding.root = (LinearLayout) root;
    binding.image = find(root, R.id.home_progress_image);
    binding.anchor = find(root, R.id.home_progress_anchor);
    binding.title = find(root, R.id.home_progress_title);
    binding.typeLabel = find(root, R.id.home_progress_type);
    binding.subtitle = find(root, R.id.home_progress_subtitle);
    return binding;
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
