/*
 * The views of one quick tile (layout item_quick_tile): its icon and label, inflated by
 * ReportMessageAdapter in tile mode.
 */
package com.garvenix.orgs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.garvenix.orgs.R;

public final class ItemQuickTileBinding implements ViewBinding {
  public final LinearLayout root;
  public final ImageView icon;
  public final TextView label;

  private ItemQuickTileBinding(LinearLayout root, ImageView icon, TextView label) {
    this.root = root;
    this.icon = icon;
    this.label = label;
  }

  @Override
  public LinearLayout getRoot() {
    return root;
  }

  public static ItemQuickTileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View view = inflater.inflate(R.layout.item_quick_tile, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return new ItemQuickTileBinding((LinearLayout) view,
        view.findViewById(R.id.quick_tile_icon),
        view.findViewById(R.id.quick_tile_label));
  }
}
