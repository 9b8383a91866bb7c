/*
 * The views of a channel row in the channel filter list (layout item_channel_entry), inflated by
 * ChannelAdapter and read through its channel row holder.
 */
package com.garvenix.orgs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;

public final class ChannelBinding implements ViewBinding {
  private final FrameLayout rootView;
  public final LinearLayout content;
  public final ImageView logo;
  public final TextView title;
  public final TextView subtitle;
  public final ImageView indicator;

  private ChannelBinding(FrameLayout rootView,
      LinearLayout content,
      ImageView logo,
      TextView title,
      TextView subtitle,
      ImageView indicator) {
    this.rootView = rootView;
    this.content = content;
    this.logo = logo;
    this.title = title;
    this.subtitle = subtitle;
    this.indicator = indicator;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ChannelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_channel_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ChannelBinding((FrameLayout) root,
        find(root, R.id.channel_item_content),
        find(root, R.id.channel_item_logo),
        find(root, R.id.channel_item_title),
        find(root, R.id.channel_item_subtitle),
        find(root, R.id.channel_item_indicator));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
