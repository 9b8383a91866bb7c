/*
 * Click handler for step buttons that adjust an elapsed value on the activity through
 * addElapsedSeconds, plus a reset button that zeroes it. action picks the step: 0 is -500, 1 is
 * -100, 2 is +100, 3 is +500, and any other value resets.
 */
package app.playback;

import android.view.View;

import app.databinding.ConstraintBinding;
import com.garvenix.orgs.ui.player.PlayerActivity;

public final class SeekClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerActivity activity;
    public final ConstraintBinding controller;
    public SeekClickListener(final PlayerActivity playerActivity, final ConstraintBinding constraintBinding, final int action) {
        super();
        this.action = action;
        this.activity = playerActivity;
        this.controller = constraintBinding;
    }

    @Override // android.view.View$OnClickListener
    public final void onClick(final View view) {
        final int action = this.action;
        final var controller = this.controller;
        final var activity = this.activity;
        switch (action) {
            case 3:
                PlayerActivity.addElapsedSeconds(activity, controller, 500L);
                return;
            case 2:
                PlayerActivity.addElapsedSeconds(activity, controller, 100L);
                return;
            case 1:
                PlayerActivity.addElapsedSeconds(activity, controller, -100L);
                return;
            case 0:
                PlayerActivity.addElapsedSeconds(activity, controller, -500L);
                return;
            default:
                // Both the activity's elapsedMillis and the shared static
                // PlayerUtils.lastTimestamp are zeroed before updateElapsedText refreshes the
                // controller's display, so the refresh reads the cleared values.
                activity.elapsedMillis = 0L;
                PlayerUtils.lastTimestamp = 0L;
                PlayerActivity.updateElapsedText(controller, activity);
        }
    }
}
