/*
 * Loads a channel and its primary key, stores the key on the source selector, and binds either the
 * fetched channel with directory sources or a placeholder to the activity, then stops the
 * swipe-refresh spinner. Results that arrive after the session has changed are ignored. The
 * finally block always decrements the activity's pending-load count, so every load needs a
 * matching earlier increment, and it updates the controls when the session still matches.
 */
package app.channel

import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui2.clearPendingAction
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.channel.ChannelActivity

class ChannelScreenLoader(
    private val activity: ChannelActivity,
    private val providerId: Long,
    private val episodeId: Long,
    private val key: String,
    private val title: String,
    private val refresh: Boolean,
) {
    suspend fun load() {
        try {
            // Both lookups use title; key is used only for the session checks.
            val (channel, resolvedKey) = ChannelWithTitleLoader(title, refresh)()
            val current = activity.isSameSession(providerId, episodeId, key)
            if (!current) return
            activity.sourceSelector.preferredProvider = resolvedKey
            if (channel == null) {
                // Nothing found: show a placeholder built from the intent, or retry with the current channel.
                if (activity.currentChannel == null) {
                    // Placeholder of type "tv" built from the intent extras, with empty strings
                    // where an extra is missing.
                    activity.applyChannel(
                        Channel(
                            title,
                            "tv",
                            activity.intent.getStringExtra("channel_title").orEmpty(),
                            activity.intent.getStringExtra("channel_image").orEmpty()
                        ),
                    )
                } else {
                    // A channel is already shown, so the existing one is re-resolved instead of
                    // being replaced by a placeholder.
                    activity.fetchProviders(false)
                }
                activity.findViewById<ViewGroup>(android.R.id.content)
                    ?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
                return
            }
            val liveChannel = RemoteRepository.withDirectorySources(channel)
            // withDirectorySources suspends, so the activity may have closed meanwhile; binding is
            // then skipped, but the finally block still runs.
            if (activity.isFinishing || activity.isDestroyed) return
            clearPendingAction(activity.binding.root)
            activity.applyChannel(
                liveChannel,
            )
            activity.findViewById<ViewGroup>(android.R.id.content)
                ?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing = false
        } finally {
            // Runs on every exit, including the early returns and exceptions.
            activity.pendingLoads -= 1
            if (activity.isSameSession(providerId, episodeId, key)) activity.updateControls()
        }
    }
}
