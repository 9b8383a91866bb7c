/*
 * Holds the views of a settings-style screen that comes in two layout shapes; each constructor
 * fills the same thirteen public final fields. The fields use common supertypes: statusView is an
 * ImageView in one shape and a PlaybackLoadingView in the other, contentView is a
 * FocusSafeRecyclerView or a TextView, and the four option fields are SwitchCompat toggles or
 * plain TextViews. Callers must know which shape built the object before casting, for example to
 * read a switch's checked state.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.garvenix.orgs.ui.player.PlaybackLoadingView;

public final class SettingsBinding {
  public final LinearLayout container;
  public final ImageView iconImage;
  public final View statusView;
  public final TextView titleText;
  public final TextView subtitleText;
  public final TextView descriptionText;
  public final LinearLayout optionsLayout;
  public final TextView detailText;
  public final View contentView;
  public final TextView firstOption;
  public final TextView secondOption;
  public final TextView thirdOption;
  public final TextView fourthOption;

  /**
   * The SwitchCompat arguments fit the TextView fields because SwitchCompat descends from
   * TextView. Casting an option back to SwitchCompat is only valid for objects built by this
   * constructor.
   */
  public SettingsBinding(LinearLayout container, ImageView iconImage, ImageView statusView,
      TextView titleText, TextView subtitleText, TextView descriptionText,
      LinearLayout optionsLayout, TextView detailText, FocusSafeRecyclerView contentView,
      SwitchCompat firstOption, SwitchCompat secondOption, SwitchCompat thirdOption,
      SwitchCompat fourthOption) {
    this.container = container;
    this.iconImage = iconImage;
    this.statusView = statusView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.descriptionText = descriptionText;
    this.optionsLayout = optionsLayout;
    this.detailText = detailText;
    this.contentView = contentView;
    this.firstOption = firstOption;
    this.secondOption = secondOption;
    this.thirdOption = thirdOption;
    this.fourthOption = fourthOption;
  }

  /**
   * Builds from the second shape, where the status slot is a PlaybackLoadingView and the options
   * are plain TextViews. Fields are assigned in a different order from the parameters, which has
   * no effect because each final field is set exactly once.
   */
  public SettingsBinding(NestedScrollView scrollView, TextView headerText, TextView titleText,
      ImageView iconImage, TextView subtitleText, TextView extraText, TextView infoText,
      TextView descriptionText, TextView noteText, PlaybackLoadingView statusView,
      TextView captionText, TextView detailText, TextView contentView, LinearLayout container,
      LinearLayout optionsLayout, TextView firstOption, TextView secondOption,
      TextView thirdOption, TextView fourthOption, TextView footerText) {
    this.titleText = titleText;
    this.iconImage = iconImage;
    this.subtitleText = subtitleText;
    this.descriptionText = descriptionText;
    this.statusView = statusView;
    this.detailText = detailText;
    this.contentView = contentView;
    this.container = container;
    this.optionsLayout = optionsLayout;
    this.firstOption = firstOption;
    this.secondOption = secondOption;
    this.thirdOption = thirdOption;
    this.fourthOption = fourthOption;
  }
}
