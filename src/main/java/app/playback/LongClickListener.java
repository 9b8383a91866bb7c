/*
 * Long-press handler that makes the player cycle its resize mode.
 */
package app.playback;

import android.view.View;

import com.garvenix.orgs.ui.player.PlayerActivity;

public final class LongClickListener implements View.OnLongClickListener {
   public final PlayerActivity activity;

   public LongClickListener(PlayerActivity playerActivity) {
      this.activity = playerActivity;
   }

   @Override
   public final boolean onLongClick(View v) {
      int[] timerMinutes = PlayerActivity.sleepTimerMinutes;
      this.activity.cycleResizeMode(true);
      // Returning true consumes the long press, so no click follows it.
      return true;
   }
}
