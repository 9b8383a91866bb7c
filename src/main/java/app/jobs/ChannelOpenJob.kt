/*
 * Runs one channel lookup and turns its outcome into navigation: a found channel opens a channel
 * screen, and no channel falls back to the matches tab. isAllowed is checked only after the lookup
 * finishes, so a denial skips both navigation and onAllowed.
 */
package app.jobs

import app.media.ChannelIntentAdapter
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.MainActivity
import kotlinx.coroutines.CancellationException

/**
 * Looks up the fallback channel for [channelId]. It opens that channel, or switches to
 * the matches tab when there is none. [onDenied] always runs last.
 */
class ChannelOpenJob(
    private val channelId: String,
    private val isAllowed: () -> Boolean,
    private val activity: MainActivity,
    private val onAllowed: () -> Unit,
    private val onDenied: () -> Unit
) {
    suspend fun run() {
        try {
            val channel = try {
                RemoteRepository.capoFallbackChannel(channelId)
            } catch (e: CancellationException) {
                throw e
            } catch (expected: Exception) {
                // Any failure other than cancellation is treated as no channel.
                null
            }
            if (!isAllowed()) {
                return
            }
            if (channel != null) {
                val id = channel.id
                val title = channel.title
                val image = channel.image
                // A blank id skips the launch, but onAllowed still runs.
                if (!id.isBlank()) {
                    activity.startActivity(ChannelIntentAdapter.createChannelIntent(activity, id, title, image))
                }
                onAllowed.invoke()
                return
            }
            val matchesTabIndex = MainActivity.indexOfTab("matches")
            // If the matches tab is missing or out of range, onAllowed is not called.
            if (matchesTabIndex >= 0 && matchesTabIndex < activity.getTabs().size) {
                activity.binding.viewPager.setCurrentItem(matchesTabIndex, false)
                onAllowed.invoke()
            }
        } finally {
            // Runs on every exit, including the isAllowed return and exceptions.
            onDenied.invoke()
        }
    }
}
