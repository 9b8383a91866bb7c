/*
 * Suspends the caller until a DownloadFolderActivity fragment, found or added without a view under
 * a fixed tag, reports a destination. It resumes with null when the activity can no longer take a
 * fragment transaction. Overlapping calls share the one tagged fragment, and each registers its
 * continuation in pendingResults.
 */
package app.download2

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class DestinationPrompt(private val activity: AppCompatActivity) {
    suspend fun show() = suspendCancellableCoroutine<String?> { continuation ->
        val fm = activity.supportFragmentManager
        if (fm.isStateSaved || activity.isDestroyed || activity.isFinishing) {
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        // Reusing the tagged fragment means concurrent prompts wait on the same fragment instead
        // of stacking new ones.
        val fragment = (fm.findFragmentByTag("sd_download_destination") as? DownloadFolderActivity) ?: DownloadFolderActivity()
        if (fragment.folderPicked) {
            continuation.resume(null)
        } else {
            fragment.pendingResults += continuation
            continuation.invokeOnCancellation {
                fragment.pendingResults -= continuation
            }
        }
        if (!fragment.isAdded) {
            val added = runCatching {
                fm.beginTransaction().add(fragment, "sd_download_destination").commit()
            }
            if (added.isFailure) fragment.finishWithResult(null)
        }
    }
}
