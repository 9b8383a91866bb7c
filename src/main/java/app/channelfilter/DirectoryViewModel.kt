/*
 * The job reloadChannels launches: rebuilds the providers' cursors and loads their pages through
 * refreshDirectoryJob for the request it was started under.
 */
package app.channelfilter

import app.binding.ListScreenBinding
import kotlinx.coroutines.CoroutineScope

class DirectoryViewModel(
    private val fragment: ChannelDirectoryFragment,
    private val requestId: Long,
    private val binding: ListScreenBinding,
    private val unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.refreshDirectoryJob(requestId, binding)
    }
}
