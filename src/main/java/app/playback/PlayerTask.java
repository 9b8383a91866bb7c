/*
 * Deferred action on the player screen that carries an episode pair. Mode 0 binds the pair to the
 * activity, and any other mode counts a retry and plays the episode.
 */
package app.playback;

import com.garvenix.orgs.ui.player.PlayerActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlayerTask implements Function0 {
   public final int mode;
   public final PlayerActivity activity;
   public final Pair args;

   public PlayerTask(PlayerActivity activity, Pair pair, int id) {
      this.mode = id;
      this.activity = activity;
      this.args = pair;
   }

   @Override
   public final Object invoke() {
      Unit unit = Unit.INSTANCE;
      Pair pair = this.args;
      PlayerActivity playerActivity = this.activity;
      switch(this.mode) {
         case 0:
            int[] timerMinutes = PlayerActivity.sleepTimerMinutes;
            playerActivity.bindEpisode(pair);
            return unit;
         default:
            playerActivity.retryCount++;
            // Both pair components must be Numbers and are narrowed to int; anything else throws
            // ClassCastException. retryCount is raised first, so the attempt is counted even if
            // playEpisode throws.
            playerActivity.playEpisode(((Number) pair.getFirst()).intValue(), ((Number) pair.getSecond()).intValue());
            return unit;
      }
   }
}
