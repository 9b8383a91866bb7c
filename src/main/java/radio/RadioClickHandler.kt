/*
 * Click listener whose method code picks the radio-screen action: closing, a confirm dialog,
 * play/pause, volume steps, cycling channels, the sleep-timer menu, comments, like/dislike
 * toggles, opening the item, the source picker or the channel detail screen. Playback state lives
 * in RadioSession and is shared with other screens, so toggles change it there and then notify
 * listeners.
 */
package radio

import androidx.appcompat.app.AlertDialog.Builder as AlertBuilder
import android.view.View
import app.library.ui.ChoiceDialogClickListener
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.radio.RadioActivity
import app.comments2.showCommentsSheet
import app.account.ConfirmDialogListener
import app.detail.DetailUtils
import app.artwork.MediaUtils

class RadioClickHandler(val activity: RadioActivity, val method: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = activity
        when (method) {
            0 -> {
                activity.finish()
            }
            1 -> {
                val builder = AlertBuilder(activity)
                builder.setTitle(R.string.nav_recording_session)
                builder.setMessage(R.string.sleep_cancel)
                builder.setPositiveButton(android.R.string.ok, ConfirmDialogListener(5, activity)).setNegativeButton(android.R.string.cancel, null).show()
            }
            2 -> {
                // After a reload is flagged, a tap reloads from the launch intent instead of
                // toggling the stale player.
                if (!RadioSession.needsReload) {
                    val player = RadioSession.player
                    if (player != null) {
                        val playing = !player.playWhenReady
                        player.playWhenReady = playing
                        // State is refreshed before listeners are notified so they read the new
                        // play flag.
                        RadioSession.refreshState()
                        RadioSession.notifyListeners()
                    }
                } else {
                    activity.loadFromIntent(true)
                }
            }
            3 -> {
                activity.adjustVolume(1)
            }
            4 -> {
                activity.adjustVolume(-1)
            }
            5 -> {
                // Example: with 3 channels and the current one at index 2, the next index is ((2 +
                // 1) % 3 + 3) % 3 = 0.
                val list = activity.lock
                if (list.isNotEmpty()) {
                    val selectedId = activity.channel?.id
                    val currentIndex2 = activity.lock.indexOfFirst { it.id == selectedId }
                    // Wraps around; an unknown current channel (-1) starts at the first entry
                    activity.changeChannel(activity.lock[((currentIndex2 + 1) % activity.lock.size + activity.lock.size) % activity.lock.size])
                }
            }
            6 -> {
                val options = arrayOf(
                    activity.getString(R.string.sleep_15),
                    activity.getString(R.string.sleep_30),
                    activity.getString(R.string.sleep_60),
                    activity.getString(R.string.sleep_cancel)
                )
                val builder = AlertBuilder(activity)
                builder.setTitle(R.string.sleep_timer_title)
                val listener = ChoiceDialogClickListener(activity, 7, options)
                // Items are set on the builder so a click goes to the list listener rather than a
                // button.
                builder.setItems(options, listener)
                builder.setNegativeButton(android.R.string.cancel, null).show()
            }
            7 -> {
                val channel = activity.channel
                if (channel != null) {
                    showCommentsSheet(activity, "channel", channel.id, channel.title, channel.image, onChanged = Action(activity, 2))
                }
            }
            8 -> {
                val channel = activity.channel
                val id = channel?.id ?: return
                // A fetched reaction result wins over the cached session state; tapping an active
                // like clears it to "none", otherwise sets "like".
                val isLiked = activity.reactionResult?.liked ?: RadioSession.isLiked(id)
                activity.setReaction(id, if (isLiked) "none" else "like")
            }
            9 -> {
                val channel = activity.channel
                val id = channel?.id ?: return
                // Same toggle as the like button: an active dislike becomes "none", otherwise
                // "dislike".
                val isDisliked = activity.reactionResult?.disliked ?: RadioSession.isDisliked(id)
                activity.setReaction(id, if (isDisliked) "none" else "dislike")
            }
            10 -> {
                val channel = activity.channel
                if (channel != null) {
                    MediaUtils.shareItem(activity, channel.title, "radio", channel.id)
                }
            }
            11 -> {
                activity.showSourcePicker()
            }
            // Handled the same way as code 11.
            12 -> {
                activity.showSourcePicker()
            }
            else -> {
                // Runs only when a channel is bound; with none, the click does nothing.
                activity.channel?.run {
                    DetailUtils.showReportDialog(activity, "channel", id, title, "", image)
                }
                return
            }
        }
    }
}
