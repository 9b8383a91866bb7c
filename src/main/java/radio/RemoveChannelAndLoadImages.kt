/*
 * Reloads the radio channel list off the main thread, drops one channel, swaps the result into the
 * adapter through a computed diff and preloads the remaining images.
 */
package radio

import androidx.recyclerview.widget.DiffUtil
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.radio.RadioActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ui2.ItemDiffCallback

suspend fun RadioActivity.removeChannelAndLoadImages(channelId: String) {
    val channels = withContext(Dispatchers.IO) {
        // A failed fetch yields null, and the channels already shown are kept.
        runCatching { RemoteRepository.fetchChannels("radio") }.getOrNull()
    } ?: return
    if (isFinishing) return
    val filtered = channels.filter { it.id != channelId }
    lock = filtered
    // Replace the adapter's backing list and dispatch the diff between old and new contents
    val items = channelAdapter.items as ArrayList<Channel>
    // Snapshots are copies because the list is mutated in place, so diffing the live list would
    // compare it with itself.
    val oldItems = items.toList()
    items.clear()
    items.addAll(filtered)
    val newItems = items.toList()
    DiffUtil.calculateDiff(ItemDiffCallback(oldItems, newItems, 0), false).dispatchUpdatesTo(channelAdapter)
    val size = ViewUtils.dpToPx(this, 96f).coerceAtLeast(1)
    // Blank image URLs are skipped.
    MediaUtils.preloadUrls(this, ArrayList<String?>(lock.map { it.image }.filter { !it.isBlank() }), size, size, false)
}
