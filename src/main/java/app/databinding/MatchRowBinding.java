/*
 * The views of a match row, found by HomeSectionAdapter (in the order of its constructor call
 * there); background is the row itself.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MatchRowBinding {
  public final LinearLayout root;
  public final ImageView awayLogo;
  public final TextView awayName;
  public final ImageView homeLogo;
  public final TextView homeName;
  public final TextView centerText;
  public final TextView channelName;
  public final LinearLayout background;
  public final TextView status;
  public final ImageView channelIcon;

  public MatchRowBinding(LinearLayout root, ImageView awayLogo, TextView awayName,
      ImageView homeLogo, TextView homeName, TextView centerText, TextView channelName,
      LinearLayout background, TextView status, ImageView channelIcon) {
    this.root = root;
    this.awayLogo = awayLogo;
    this.awayName = awayName;
    this.homeLogo = homeLogo;
    this.homeName = homeName;
    this.centerText = centerText;
    this.channelName = channelName;
    this.background = background;
    this.status = status;
    this.channelIcon = channelIcon;
  }
}
