/*
 * Fetches a channel off the main thread and binds it to the screen. On failure it binds a
 * placeholder built from the passed id, title and image only if nothing is bound yet, then offers
 * a retry snackbar; on success it binds the real channel, starts image loading in the lifecycle
 * scope and requests details. Both paths end by stopping the swipe-refresh spinner.
 */
package radio

import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.radio.rootLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui2.showDefaultSnackbar

suspend fun loadChannel(
    activity: RadioActivity,
    channelId: String,
    title: String,
    image: String,
    forceRefresh: Boolean
) {
    var channel = withContext(Dispatchers.IO) { fetchChannel(channelId, forceRefresh) }
    if (channel == null) {
        // A channel already on screen is kept rather than replaced by the bare placeholder.
        if (activity.channel == null) {
            activity.bindChannel(Channel(id = channelId, title = title, image = image))
        }
        showDefaultSnackbar(activity.binding.rootLayout, Action(activity, 5))
        activity.findViewById<ViewGroup>(android.R.id.content)?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
        return
    }
    // Skips binding if the screen is closing, which also leaves the spinner as is.
    if (activity.isFinishing) return
    activity.bindChannel(channel)
    // Runs in lifecycleScope so this work is cancelled when the activity is destroyed.
    activity.lifecycleScope.launch { activity.removeChannelAndLoadImages(channelId) }
    activity.fetchChannelDetails()
    activity.findViewById<ViewGroup>(android.R.id.content)?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
}
