/*
 * Deferred action that plays an episode on the activity with the captured index and value. action
 * 0 posts a PlayerRunnable built from them to the UI thread. 1 and any other value call
 * playEpisode directly on whatever thread invokes this.
 */
package app.playback;

import app.functions.Action;
import kotlin.Unit;
import com.garvenix.orgs.ui.player.PlayerActivity;

public final class ActivityRunnable implements Action {
    public final int action;
    public final PlayerActivity activity;
    public final int index;
    public final int value;

    public ActivityRunnable(final PlayerActivity playerActivity, final int n, final int n2, final int action) {
        this.action = action;
        this.activity = playerActivity;
        this.index = n;
        this.value = n2;
    }

    /** The retry snackbars of loadEpisodeCoroutine run this action. */
    public final void run() {
        invoke();
    }

    @Override
    public final Object invoke() {
        final var unit = Unit.INSTANCE;
        final var value = this.value;
        final var key = this.index;
        final var playerActivity = this.activity;
        switch (this.action) {
            default:
                final var legacySeasonNumber = PlayerActivity.sleepTimerMinutes;
                playerActivity.playEpisode(key, value);
                return unit;
            case 1:
                final var legacySeasonNumber2 = PlayerActivity.sleepTimerMinutes;
                playerActivity.playEpisode(key, value);
                return unit;
            case 0:
                final var indices = PlayerActivity.sleepTimerMinutes;
                // runOnUiThread runs the task at once if already on the UI thread and otherwise
                // queues it. The trailing 0 is passed through unchanged.
                playerActivity.runOnUiThread(new PlayerRunnable(playerActivity, key, value, 0));
                return unit;
        }
    }
}
