/*
 * Starts a channel session on IO and shows the returned count as views while that channel is
 * displayed.
 */
package radio

import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.radio.durationText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RadioActivity.showLikeCount(channelId: String) {
    val flow = withContext(Dispatchers.IO) {
        runCatching { RemoteRepository.startChannelSession(channelId) }.getOrNull()
    }
    if (isFinishing) return
    if (channel?.id == channelId && flow != null && flow > 0) {
        // maxOf never lowers the count: views 120 and a reply of 80 leaves 120.
        views = maxOf(views, flow)
        binding.durationText.text = getString(R.string.views_count_fmt, views.toString())
    }
}
