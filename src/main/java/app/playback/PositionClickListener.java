/*
 * Click handler for three buttons that mark a start and end position on the activity and refresh a
 * range label. action 0 sets the start from the current player position. 1 sets the end and
 * rejects it unless it comes after the start. Any other value clears both, and -1 marks a position
 * as unset.
 */
package app.playback;

import android.view.View;
import android.widget.TextView;

import app.artwork.ViewUtils;
import com.google.android.gms.internal.ads.Th;
import com.google.android.gms.internal.ads.uA;
import com.garvenix.orgs.ui.player.PlayerActivity;

import java.util.WeakHashMap;

public final class PositionClickListener implements View.OnClickListener {
    public final int action;
    public final Th textHolder;
    public final PlayerActivity activity;
    public PositionClickListener(final PlayerActivity playerActivity, final Th th, final int action) {
        super();
        this.action = action;
        this.activity = playerActivity;
        this.textHolder = th;
    }

    @Override // android.view.View$OnClickListener
    public final void onClick(final View view) {
        final var thData = textHolder;
        final var activity = this.activity;
        switch (action) {
            default:
                activity.lastPositionMs = -1L;
                activity.durationMs2 = -1L;
                ((TextView) thData.a).setText(activity.formatRangeText());
                return;
            case 1:
                long endPosition;
                // An unset start is treated as 0, so an end can be marked without a start.
                if (activity.lastPositionMs < 0L) {
                    activity.lastPositionMs = 0L;
                }
                final var currentPlayer = activity.player;
                if (currentPlayer != null) {
                    endPosition = currentPlayer.getCurrentPosition();
                } else {
                    // With no player, the position reads as 0.
                    endPosition = 0;
                }
                activity.durationMs2 = endPosition;
                // For example, start 5000 with end 12000 keeps the range. End 3000, or an end
                // equal to the start, clears both back to -1, and uA.y is called with a string
                // resource id.
                if (activity.durationMs2 <= activity.lastPositionMs) {
                    activity.lastPositionMs = -1L;
                    activity.durationMs2 = -1L;

                    final WeakHashMap cache = ViewUtils.pendingRunnables;
                    final var stringRes = 2131886080;
                    uA.y(activity, stringRes, "getString(...)", activity);
                }
                ((TextView)thData.a).setText(activity.formatRangeText());
                return;
            case 0:
                long startPosition;
                final var player = activity.player;
                if (player != null) {
                    startPosition = player.getCurrentPosition();
                } else {
                    startPosition = 0;
                }
                // Marking a new start also drops any earlier end.
                activity.lastPositionMs = startPosition;
                activity.durationMs2 = -1L;
                ((TextView)thData.a).setText(activity.formatRangeText());
        }
    }
}
