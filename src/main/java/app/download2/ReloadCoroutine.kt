/*
 * Runs an availability check on the IO dispatcher and updates the downloads screen from its
 * Boolean result.
 */
package app.download2

import android.content.Context
import app.artwork.ViewUtils
import app.base.CoroutineUtils
import app.databinding.DownloadsBinding
import com.garvenix.orgs.R
import kotlinx.coroutines.Dispatchers

suspend inline fun DownloadsFragment.reloadCoroutine(
    fragment: DownloadsFragment,
    id: DownloadsBinding,
    status: (Item?) -> Unit?,
    state: Context
) {
    try {
        val result = CoroutineUtils.runOn(
            dispatcher = Dispatchers.IO,
            block = AvailabilityCheck(status, state, null)
        ) as Boolean
        // The check can outlast the view, so a replaced binding or a view that is not ready skips
        // all UI work. The finally block still runs.
        if (fragment.binding !== id || !fragment.isViewReady()) {
            return
        }
        if (result) {
            fragment.expandedGroups.clear()
            fragment.adapter.selectedIds.clear()
            fragment.refreshList()
            fragment.events
                .emit(Unit)
        }
        ViewUtils.showToast(
            context = fragment.requireContext(),
            message = fragment.getString(
                if (result) R.string.status_ready else R.string.check_state
            )
        )
    } finally {
        // Runs after success, an early return or an exception. It clears busy and re-enables both
        // toggles whenever a binding still exists.
        fragment.busy = false
        fragment.binding?.run {
            selectionToggle.isEnabled = true
            synopsisToggle.isEnabled = true
        }
    }
}
