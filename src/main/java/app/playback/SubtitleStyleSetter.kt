/*
 * Applies a chosen subtitle style entry to the player and saves it. Option 0 sets the background,
 * 1 the edge style, and any other value the text color. The index passed in picks from values,
 * whose second element is the stored integer. The activity restyles its subtitles before the value
 * is saved as a string.
 */
package app.playback

import com.garvenix.orgs.ui.player.PlayerActivity
import app.library.SessionStore
import app.prefs.RegexUtils as PreferenceWriter

internal class SubtitleStyleSetter(
    private val option: Int,
    private val activity: PlayerActivity,
    private val values: List<Pair<String, Int>>,
) : (Int) -> Unit {
    /**
     * which must be a valid index into values. Example: option 1 with which 2 stores
     * values[2].second as the edge under player_sub_edge.
     */
    override fun invoke(which: Int) {
        when (option) {
            0 -> {
                activity.subtitleBackground = values[which].second
                activity.applySubtitleStyle()
                PreferenceWriter.putString(
                    SessionStore.sp,
                    "player_sub_bg",
                    activity.subtitleBackground.toString(),
                )
            }
            1 -> {
                activity.subtitleEdge = values[which].second
                activity.applySubtitleStyle()
                PreferenceWriter.putString(
                    SessionStore.sp,
                    "player_sub_edge",
                    activity.subtitleEdge.toString(),
                )
            }
            else -> {
                activity.subtitleColor = values[which].second
                activity.applySubtitleStyle()
                PreferenceWriter.putString(
                    SessionStore.sp,
                    "player_sub_color",
                    activity.subtitleColor.toString(),
                )
            }
        }
    }
}
