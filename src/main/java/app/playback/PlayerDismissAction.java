/*
 * Handles a pick from a track dialog and applies it only if the player state has not changed since
 * the dialog was built. The captured player, track list, destroyCount value and selected tracks
 * are compared by reference with the activity's current ones. On a match the chosen QualityOption
 * is applied, and the dialog closes only when selectTrack reports success.
 */
package app.playback;

import androidx.media3.exoplayer.ExoPlayer;

import app.functions.Function1;
import app.media.SelectedTracks;
import app.player.ExoPlayerImpl;
import kotlin.Unit;
import app.ui.dialog.ActionSheetDialog;
import app.util.ListUtils;
import com.garvenix.orgs.ui.player.PlayerActivity;

import java.util.List;

public final class PlayerDismissAction implements Function1 {
    public final PlayerActivity activity;
    public final ExoPlayer expectedPlayer;
    public final List expectedTracks;
    public final int expectedWindowIndex;
    public final SelectedTracks expectedSelection;
    public final Object tracks;
    public final ActionSheetDialog dialog;
    public PlayerDismissAction(final PlayerActivity playerActivity, final ExoPlayer exoPlayer, final List list, final int n, final SelectedTracks selectedTracks, final List tracks, final ActionSheetDialog dialog) {
        this.activity = playerActivity;
        this.expectedPlayer = exoPlayer;
        this.expectedTracks = list;
        this.expectedWindowIndex = n;
        this.expectedSelection = selectedTracks;
        this.tracks = tracks;
        this.dialog = dialog;
    }

    @Override // app.functions.Function1
    public final Object invoke(final Object o) {
        final int intValue = (int)o;
        final var activity = this.activity;

        final var cur_player = activity.player;
        final var expected = this.expectedPlayer;

        // These are identity checks, not equals. A rebuilt list or a new selection object with the
        // same contents still counts as changed, and the pick is ignored.
        if (cur_player == expected && activity.availableTracks == this.expectedTracks && activity.destroyCount == this.expectedWindowIndex
                && ((expected != null) ? ((ExoPlayerImpl)expected).getSelectedTracks() : null) == this.expectedSelection) {
            // getOrNull yields null for an index outside the list, which skips the selection.
            final QualityOption qualityOption = (QualityOption) ListUtils.getOrNull(intValue, (List)this.tracks);
            if (qualityOption != null && activity.selectTrack(qualityOption)) {
                this.dialog.dismiss();
            }
        }

        return Unit.INSTANCE;
    }
}
