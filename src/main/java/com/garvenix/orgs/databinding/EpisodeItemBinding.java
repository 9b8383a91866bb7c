/*
 * The views of a channel card in the channel filter list (layout item_channel_card), inflated by
 * ChannelAdapter and read through ChannelCardViewHolder.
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

public final class EpisodeItemBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final FrameLayout frame;
  public final ImageView image;
  public final TextView badge;
  public final TextView name;
  public final TextView title;
  public final TextView subtitle;

  private EpisodeItemBinding(LinearLayout rootView,
      FrameLayout frame,
      ImageView image,
      TextView badge,
      TextView name,
      TextView title,
      TextView subtitle) {
    this.rootView = rootView;
    this.frame = frame;
    this.image = image;
    this.badge = badge;
    this.name = name;
    this.title = title;
    this.subtitle = subtitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static EpisodeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_channel_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new EpisodeItemBinding((LinearLayout) root,
        find(root, R.id.channel_card_frame),
        find(root, R.id.channel_card_image),
        find(root, R.id.channel_card_badge),
        find(root, R.id.channel_card_name),
        find(root, R.id.channel_card_title),
        find(root, R.id.channel_card_subtitle));
  }

  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
