/*
 * Layout listener on the player screen that lays the controls out again whenever the observed
 * view's height changes; both modes run the same steps.
 */
package app.playback;

import android.view.View;

import com.garvenix.orgs.ui.player.PlayerActivity;

public final class LayoutChangeListener2 implements View.OnLayoutChangeListener {
   public final int mode;
   public final PlayerActivity activity;

   public LayoutChangeListener2(PlayerActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      PlayerActivity playerActivity = this.activity;
      switch(this.mode) {
         case 0:
            int[] timerMinutes = PlayerActivity.sleepTimerMinutes;
            // Only height is compared, so a change in width alone or a move at the same height
            // skips layoutControls. Example: top 0 to bottom 600 against an old span of 0 to 540
            // triggers it.
            if (bottom - top != oldBottom - oldTop) {
               playerActivity.layoutControls();
            }

            return;
         default:
            int[] minutes = PlayerActivity.sleepTimerMinutes;
            if (bottom - top != oldBottom - oldTop) {
               playerActivity.layoutControls();
            }

            return;
      }
   }
}
