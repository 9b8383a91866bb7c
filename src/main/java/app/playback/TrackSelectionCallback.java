/*
 * Applies a track pick from a list only while the activity and player are in the same state as
 * when the list was built. Each guard returns Unit early if the activity is finishing, the player
 * differs, destroyCount has changed, availableTracks is a different list or the selected-tracks
 * object differs. Only after all guards pass is the option at the picked index passed to
 * selectTrack.
 */
package app.playback;

import androidx.media3.exoplayer.ExoPlayer;

import app.functions.Function1;
import androidx.media3.common.Tracks;
import kotlin.Unit;
import com.garvenix.orgs.ui.player.PlayerActivity;

import java.util.List;

public final class TrackSelectionCallback implements Function1 {
    public final PlayerActivity activity;
    public final ExoPlayer player;
    public final int windowIndex;
    public final List tracks;
    public final Tracks selection;
    public final Object items;
    public TrackSelectionCallback(final PlayerActivity playerActivity, final ExoPlayer player, final int windowIndex, final List tracks, final Tracks selection, final List items) {
        super();
        this.activity = playerActivity;
        this.player = player;
        this.windowIndex = windowIndex;
        this.tracks = tracks;
        this.selection = selection;
        this.items = items;
    }

    @Override // app.functions.Function1
    public final Object invoke(final Object select) {
        final int n = (int)select;
        final int[] timerOptions = PlayerActivity.sleepTimerMinutes;

        final var activity = this.activity;
        if(activity.isFinishing()) {
            return Unit.INSTANCE;
        }

        final var cur_player = activity.player;
        // Compared by reference, as are the track list and the selection below.
        if(cur_player != player) {
            return Unit.INSTANCE;
        }

        if(activity.destroyCount != this.windowIndex) {
            return Unit.INSTANCE;
        }

        if(activity.availableTracks != tracks) {
            return Unit.INSTANCE;
        }

        final var cur_selection = cur_player.getCurrentTracks();
        if(cur_selection != selection) {
            return Unit.INSTANCE;
        }

        // An index outside items gives null and ends the call without selecting.
        final var trackSelect = (QualityOption) kotlin.collections.CollectionsKt.getOrNull((List)items, n);
        if(trackSelect == null) {
            return Unit.INSTANCE;
        }

        // Unlike PlayerDismissAction, this ignores the result of selectTrack and dismisses no
        // dialog.
        activity.selectTrack(trackSelect);

        return Unit.INSTANCE;
    }
}
