/*
 * Reacts to a dialog closing in one of two ways chosen by action. 0 drops the activity's dialog
 * reference and clears isBuffering2. Any other value marks the controls not visible and calls
 * scheduleHideControls.
 */
package app.playback;

import android.content.DialogInterface;

import com.garvenix.orgs.ui.player.PlayerActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final PlayerActivity activity;
    public DialogDismissListener(final PlayerActivity playerActivity, final int action) {
        super();
        this.action = action;
        this.activity = playerActivity;
    }

    @Override // android.content.DialogInterface$OnDismissListener
    public final void onDismiss(final DialogInterface dialogInterface) {
        final int action = this.action;
        final var activity = this.activity;
        switch (action) {
            default:
                activity.controlsVisible = false;
                activity.scheduleHideControls();
                return;
            case 0:
                activity.dialog = null;
                activity.isBuffering2 = false;
                // updateAdState is skipped once the activity is finishing or destroyed, but the
                // fields above are cleared either way.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.updateAdState();
                }
        }
    }
}
