/*
 * Reloads a channel's source list and pushes it to the source adapter, or on failure schedules the
 * next attempt with backoff and may show a retry snackbar.
 */
package app.channel

import android.os.SystemClock
import app.library.SessionStore
import app.ui2.clearPendingAction
import app.ui2.showRetrySnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.LiveApi
import com.garvenix.orgs.ui.channel.ChannelActivity
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ChannelListRefresher {
    suspend fun refresh(host: ChannelActivity, channelId: String, generation: Long, tab: String, userInitiated: Boolean) {
        try {
            val lookup = withContext(Dispatchers.IO) { ChannelLookup.lookup(channelId) }
            // Results for a paused or closing screen, another channel, an older session generation
            // or a changed tab are dropped, and retry state is left untouched.
            if (!host.isResumed || host.isFinishing || host.isDestroyed || host.currentChannel?.id != channelId || generation != SessionStore.sessionGeneration || tab != LiveApi.session.token()) return

            if (!lookup.ok) {
                host.refreshRetryCount += 1
                // Exponential backoff capped at one minute, plus up to a second of jitter.
                val delay = (5_000L * (1L shl host.refreshRetryCount.coerceAtMost(4))).coerceAtMost(60_000L)
                host.nextRefreshAt = SystemClock.elapsedRealtime() + delay + Random.nextLong(1_001L)
                // Automatic retries show the snackbar only on the first failure in a row, and user
                // refreshes always show it.
                if (host.refreshRetryCount == 1 || userInitiated) {
                    showRetrySnackbar(
                        host.binding.sourcesContainer,
                        host.getString(R.string.channel_stream_reload_failed, host.currentChannel?.title.orEmpty()),
                        { host.scheduleRefresh(true) }
                    )
                }
                return
            }

            host.refreshRetryCount = 0
            host.nextRefreshAt = 0L
            clearPendingAction(host.binding.sourcesContainer)
            host.sourcesSnapshot = lookup.items
            host.sourceAdapter?.sendComments(host.sourcesSnapshot)
        } finally {
            // Runs on every exit, including the early returns and exceptions, so the flag cannot
            // stay set.
            host.isRefreshing = false
        }
    }
}
