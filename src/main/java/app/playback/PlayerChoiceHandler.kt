/*
 * Routes an item picked in one of the player's action-sheet menus to the matching PlayerActivity
 * change. The fixed action code chooses the branch, and the picked value arrives untyped as p1.
 * Each branch casts p1 to the type its menu supplies, so a mismatched action and value fails with
 * a cast error. Choices that should last beyond the session are written to SessionStore.sp, and
 * most branches close the dialog. The tap-seek and orientation branches then reopen the settings
 * dialog, so the user goes back to it.
 */
package app.playback

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import app.library.SessionStore
import app.ui2.ActionSheetDialog
import app.prefs.RegexUtils
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.player.PlayerActivity

class PlayerChoiceHandler(
    private val activity: PlayerActivity,
    private val dialog: ActionSheetDialog,
    private val action: Int
) : Function1<Any?, Unit> {

    /**
     * Builds the handler for action 4, the poster branch.
     */
    constructor(dialog: ActionSheetDialog, activity: PlayerActivity) : this(activity, dialog, 4)

    /**
     * Always returns Unit, so the poster grid can take it as its (Poster) -> Unit click handler.
     */
    override fun invoke(p1: Any?): Unit {
        when (action) {
            1 -> {
                val index = p1 as Int
                // Indexes 0 to 3 read seekIntervalsMs, and any other index falls back to 10000 ms,
                // so index 7 stores 10000.
                activity.adDurationMs =
                    if (index >= 0 && index < 4) PlayerActivity.seekIntervalsMs[index] else 10000L
                SessionStore.sp.edit()
                    .putString("player_tap_seek", activity.adDurationMs.toString())
                    .apply()
                dialog.dismiss()
                activity.showSettingsDialog()
            }
            0 -> {
                activity.setOrientation((p1 as Int))
                dialog.dismiss()
                activity.showSettingsDialog()
            }
            2 -> {
                val index = p1 as Int
                val exo = activity.player
                if (exo != null) {
                    // getOrNull turns an out-of-range index into null, which leaves the selection
                    // unchanged while the dialog still closes.
                    val track = activity.getTracksOfType(C.TRACK_TYPE_AUDIO)
                        .getOrNull(index)
                    if (track != null) {
                        // A track with no language tag is saved as an empty string.
                        RegexUtils.putString(SessionStore.sp, 
                            "player_audio_lang",
                            track.group.getFormat(track.trackIndex).language ?: ""
                        )
                        val override = (exo.trackSelectionParameters as DefaultTrackSelector.Parameters)
                            .buildUpon()
                            .setOverrideForType(
                                TrackSelectionOverride(track.group, track.trackIndex)
                            )
                            .build()
                        // Assigning the new parameters object is what makes the player apply the
                        // override.
                        exo.trackSelectionParameters = override
                    }
                }
                dialog.dismiss()
            }
            3 -> {
                val index = p1 as Int
                val exo = activity.player
                if (exo != null) {
                    // Index 0 is the off entry, so real subtitle tracks start at menu index 1 and
                    // are read at index - 1; menu index 2 picks the second text track.
                    if (index == 0) {
                        val override = (exo.trackSelectionParameters as DefaultTrackSelector.Parameters)
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .build()
                        // Text overrides are cleared along with disabling the type, so a later
                        // pick starts with no forced track, and the empty saved language records
                        // that subtitles are off.
                        exo.trackSelectionParameters = override
                        RegexUtils.putString(SessionStore.sp, "player_sub_lang", "")
                    }
                    else {
                        val track = activity.getTracksOfType(C.TRACK_TYPE_TEXT)
                            .getOrNull(
                                index - 1
                            )
                        if (track != null) {
                            RegexUtils.putString(SessionStore.sp, 
                                "player_sub_lang",
                                track.group.getFormat(track.trackIndex).language ?: ""
                            )
                            val override = (exo.trackSelectionParameters as DefaultTrackSelector.Parameters)
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(
                                    TrackSelectionOverride(
                                        track.group,
                                        track.trackIndex
                                    )
                                )
                                .build()
                            exo.trackSelectionParameters = override
                        }
                    }
                }
                dialog.dismiss()
            }
            4 -> {
                val poster = p1 as Poster
                dialog.dismiss()
                activity.openPosterDetails(poster)
            }
            else -> {
                activity.setAutoplayServers(p1 as Boolean)
                // Only turning autoplay on can close the dialog, and only when there is no player
                // or it is not playing; turning it off keeps the dialog open.
                if (p1 == true) {
                    val current = activity.player
                    if (current == null || !current.isPlaying) dialog.dismiss()
                }
            }
        }
        return kotlin.Unit
    }
}
