/*
 * Callback run against the player screen for one session. The constructor used picks the mode:
 * session-first gives mode 0, which finishes or resumes, and activity-first gives mode 1, which
 * reloads the source.
 */
package app.playback;

import com.garvenix.orgs.ui.player.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlayerFinishAction implements Function0 {
   public final int mode;
   public final PlayerActivity activity;
   public final PlaybackSession target;

   public PlayerFinishAction(PlayerActivity activity, PlaybackSession session) {
      this.mode = 1;
      this.activity = activity;
      this.target = session;
   }

   public PlayerFinishAction(PlaybackSession session, PlayerActivity activity) {
      this.mode = 0;
      this.target = session;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      Unit unit = Unit.INSTANCE;
      PlaybackSession session = this.target;
      PlayerActivity playerActivity = this.activity;
      switch(mode) {
         case 0:
            int[] timerMinutes = PlayerActivity.sleepTimerMinutes;
            // The activity finishes only when the session asks for it and the activity is neither
            // finishing nor destroyed; otherwise the current value is kept as pending and playback
            // resumes.
            if (session.finishOnExit && !playerActivity.isFinishing() && !playerActivity.isDestroyed()) {
               // exitValue comes from the activity's current value when useCurrentValue is set,
               // else from the session.
               playerActivity.exitValue = playerActivity.useCurrentValue ? playerActivity.currentValue : session.exitValue;
               playerActivity.finish();
            } else {
               playerActivity.pendingValue = playerActivity.currentValue;
               playerActivity.resumePlayback();
            }
            return unit;
         default:
            int[] minutes = PlayerActivity.sleepTimerMinutes;
            // Every mode-1 run passes true to loadSourceAsync.
            playerActivity.loadSourceAsync(session, true);
            return unit;
      }
   }
}
