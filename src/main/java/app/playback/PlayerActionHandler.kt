/*
 * Applies values chosen in player menus and cast pickers to PlayerActivity. The fixed action code
 * picks the branch, and p1 is cast to the type that branch expects. Several branches save their
 * choice in SessionStore.sp as a string and reapply styling or player settings right away.
 */
package app.playback

import androidx.media3.common.Player
import androidx.mediarouter.media.MediaRouter
import app.artwork.ViewUtils
import app.cast.DlnaRenderer
import app.library.SessionStore
import app.renderer.RendererItem
import app.renderer.RendererRegistry
import app.prefs.RegexUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.player.PlayerActivity

class PlayerActionHandler(
    private val activity: PlayerActivity,
    private val action: Int
) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any {
        when (action) {
            1 -> {
                activity.setSubtitleSize(p1 as Int)
            }
            0 -> {
                val index = p1 as Int
                val h = activity.handler
                val hider = activity.controlsHider
                // Any pending controlsHider runnable is cancelled first, so a new choice replaces
                // the earlier timer and only one is queued from here.
                if (hider != null) h.removeCallbacks(hider)
                activity.controlsHider = null
                activity.subtitleOffset = index
                // Sleep timer: schedule the stop after the chosen number of minutes
                val minutes = if (index >= 0 && index < 6) PlayerActivity.sleepTimerMinutes[index] else 0
                // Zero minutes, or an index outside 0 to 5, schedules nothing and so acts as a
                // cancel; a value of 30 posts after 1,800,000 ms.
                if (minutes > 0) {
                    val r2 = PlayerActivityTask(activity, 2)
                    activity.controlsHider = r2
                    h.postDelayed(r2, minutes.toLong() * 60_000L)
                    val msg = activity.getString(R.string.sleep_timer_set, minutes)
                    ViewUtils.showToast(activity, msg)
                }
            }
            2 -> {
                // Values outside 0 to 2 are clamped, so 5 becomes 2 and maps to REPEAT_MODE_ALL;
                // the value is saved even when no player exists.
                activity.repeatMode = (p1 as Int).coerceIn(0, 2)
                RegexUtils.putString(SessionStore.sp, "player_repeat", activity.repeatMode.toString())
                activity.player?.setRepeatMode(
                    when (activity.repeatMode) {
                        1 -> Player.REPEAT_MODE_ONE
                        2 -> Player.REPEAT_MODE_ALL
                        else -> Player.REPEAT_MODE_OFF
                    }
                )
            }
            3 -> {
                // Choice 0 gives 0.02, choice 1 gives 0.09, and every other value gives 0.18.
                activity.subtitlePosition = when (p1 as Int) {
                    0 -> 0.02f
                    1 -> 0.09f
                    else -> 0.18f
                }
                activity.applySubtitleStyle()
                RegexUtils.putString(SessionStore.sp, "player_sub_pos", activity.subtitlePosition.toString())
            }
            4 -> {
                val route = p1 as MediaRouter.RouteInfo
                // The renderer from RendererRegistry.current is selected before the route, and
                // runCatching catches a failing route.select() so the exception does not
                // propagate.
                activity.selectRenderer(RendererRegistry.current.get())
                val result = runCatching { route.select() }
                if (result.exceptionOrNull() != null) {
                    activity.toastShort(activity.getString(R.string.c_toast))
                }
            }
            5 -> {
                activity.onRendererItemClicked(p1 as RendererItem)
            }
            6 -> {
                activity.openPosterDetails(p1 as Poster)
            }
            7 -> {
                activity.selectRenderer(p1 as DlnaRenderer)
            }
            else -> {
                // A positive p1 shows the casting text with that number, and zero or a negative
                // value shows the connecting text.
                activity.binding.bufferingText.text =
                    if ((p1 as Int) > 0) activity.getString(R.string.casting_to, p1.toString())
                    else activity.getString(R.string.connecting_to_device)
            }
        }
        return kotlin.Unit
    }
}
