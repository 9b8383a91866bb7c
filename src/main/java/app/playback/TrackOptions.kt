/*
 * Fills the player's track sheet: the audio list and the subtitle list of PlayerClickListener2's
 * sheet, refilled by RunnableTask kind 11 once the player has reported its tracks.
 */
package app.playback

import androidx.media3.common.C
import app.account.MultiTypeAdapter
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity

/**
 * One row per audio track; for subtitles an off row first, then one row per text track, as
 * PlayerChoiceHandler codes 2 and 3 read the picked index. A row is marked when the player has
 * that track selected, the off row when no text track is.
 */
fun PlayerActivity.Companion.populateTrackOptions(
    audioAdapter: MultiTypeAdapter,
    activity: PlayerActivity,
    subtitleAdapter: MultiTypeAdapter,
) {
    val groups = activity.player?.currentTracks?.groups.orEmpty()
    fun isSelected(entry: PlayerActivity.TrackEntry): Boolean =
        groups.any { it.mediaTrackGroup == entry.group && it.isTrackSelected(entry.trackIndex) }
    val audio = activity.getTracksOfType(C.TRACK_TYPE_AUDIO)
    audioAdapter.setItems(audio.map { TrackRow(activity.trackLabel(it), isSelected(it)) })
    val text = activity.getTracksOfType(C.TRACK_TYPE_TEXT)
    val rows = ArrayList<Any?>()
    rows.add(TrackRow(activity.getString(R.string.player_subtitles_off), text.none { isSelected(it) }))
    text.mapTo(rows) { TrackRow(activity.trackLabel(it), isSelected(it)) }
    subtitleAdapter.setItems(rows)
}
