/*
 * The row build rebuildVisibleChannels launches: filters and orders the loaded channels off the
 * main thread and shows them, keeping the list's scroll anchor (scrollToChannelVisible).
 */
package app.channelfilter

import app.binding.ListScreenBinding
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.LiveDirectoryPolicy
import kotlinx.coroutines.CoroutineScope

class RowsBuilder(
    private val fragment: ChannelDirectoryFragment,
    private val requestId: Long,
    private val generation: Long,
    private val binding: ListScreenBinding,
    private val loaded: List<Channel>,
    private val previous: List<Channel>,
    private val radio: Boolean,
    private val policy: LiveDirectoryPolicy,
    private val unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.scrollToChannelVisible(requestId, generation, binding.recycler, ArrayList(loaded), previous, radio, policy)
    }
}
