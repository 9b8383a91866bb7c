/*
 * One binding class for two layouts: the channel card (item_anime_card, built by
 * ConcatAdapterWrapper: a MaterialCardView root, a label, a chip group and a title) and the home
 * actor row (item_actor_row, built by inflate(): a LinearLayout root, an image, initials, a name
 * and a detail line). Each constructor fills the fields of its own layout.
 */
package app.task3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.imageview.ShapeableImageView;

public final class CardBinding {
  public final ViewGroup root;
  public final TextView title;

  // Channel card.
  public MaterialCardView card;
  public TextView primaryLabel;
  public ChipGroup chipGroup;

  // Actor row.
  public ShapeableImageView image;
  public TextView initials;
  public TextView detail;

  public CardBinding(MaterialCardView card, TextView primaryLabel, ChipGroup chipGroup, TextView title) {
    this.root = card;
    this.card = card;
    this.primaryLabel = primaryLabel;
    this.chipGroup = chipGroup;
    this.title = title;
  }

  public CardBinding(LinearLayout root, ShapeableImageView image, TextView initials, TextView title,
      TextView detail) {
    this.root = root;
    this.image = image;
    this.initials = initials;
    this.title = title;
    this.detail = detail;
  }

  public static CardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_actor_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new CardBinding((LinearLayout) root,
        find(root, R.id.actor_avatar), find(root, R.id.actor_initials),
        find(root, R.id.actor_name), find(root, R.id.actor_detail));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
