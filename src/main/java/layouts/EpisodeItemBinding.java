/*
 * Binding of the account row in the main screen's drawer (MainLayoutBinding.episodeItem): the row
 * that opens the profile. Its children are reached through the main binding's texts.
 */
package layouts;

import android.widget.LinearLayout;

public final class EpisodeItemBinding {
  public final LinearLayout root;

  public EpisodeItemBinding(LinearLayout root) {
    this.root = root;
  }
}
