/*
 * Holds direct references to the views of a screen rooted at a DrawerLayout. Callers reach a
 * ViewPager2, six LinearLayout rows with their icons and labels, three standalone texts and a
 * nested EpisodeItemBinding without searching the hierarchy again. There is no behaviour: the
 * constructor copies each argument into the public final field of the same name, and the
 * references never change after that.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import layouts.EpisodeItemBinding;

public final class MainLayoutBinding {
  public final DrawerLayout rootView;
  public final LinearLayout firstItem;
  public final ImageView firstItemIcon;
  public final TextView firstItemLabel;
  public final LinearLayout secondItem;
  public final TextView secondItemLabel;
  public final ImageView secondItemIcon;
  public final LinearLayout thirdItem;
  public final ImageView thirdItemIcon;
  public final ImageView thirdItemSecondIcon;
  public final LinearLayout fourthItem;
  public final DrawerLayout drawerLayout;
  public final ViewPager2 viewPager;
  /**
   * episodeItem is a binding object, not a view, so the episode row's children are reached through
   * that binding's own fields.
   */
  public final EpisodeItemBinding episodeItem;
  public final LinearLayout fifthItem;
  public final LinearLayout sixthItem;
  public final TextView firstText;
  public final TextView secondText;
  public final TextView thirdText;

  /**
   * Every field is final, so each one must be supplied here. Arguments are matched by position and
   * several share a type, so swapping two LinearLayout or TextView arguments still compiles but
   * wires the wrong view into the field.
   */
  public MainLayoutBinding(DrawerLayout rootView, LinearLayout firstItem, ImageView firstItemIcon,
      TextView firstItemLabel, LinearLayout secondItem, TextView secondItemLabel,
      ImageView secondItemIcon, LinearLayout thirdItem, ImageView thirdItemIcon,
      ImageView thirdItemSecondIcon, LinearLayout fourthItem, DrawerLayout drawerLayout,
      ViewPager2 viewPager, EpisodeItemBinding episodeItem, LinearLayout fifthItem,
      LinearLayout sixthItem, TextView firstText, TextView secondText, TextView thirdText) {
    this.rootView = rootView;
    this.firstItem = firstItem;
    this.firstItemIcon = firstItemIcon;
    this.firstItemLabel = firstItemLabel;
    this.secondItem = secondItem;
    this.secondItemLabel = secondItemLabel;
    this.secondItemIcon = secondItemIcon;
    this.thirdItem = thirdItem;
    this.thirdItemIcon = thirdItemIcon;
    this.thirdItemSecondIcon = thirdItemSecondIcon;
    this.fourthItem = fourthItem;
    this.drawerLayout = drawerLayout;
    this.viewPager = viewPager;
    this.episodeItem = episodeItem;
    this.fifthItem = fifthItem;
    this.sixthItem = sixthItem;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }
}
