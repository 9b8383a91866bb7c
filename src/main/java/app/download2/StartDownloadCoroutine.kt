/*
 * Starts a download of the given item after asking, on the main dispatcher, for a destination
 * path. It returns without action if the host does not yield the expected type or no path comes
 * back. An empty path also requires GalleryPermissionCheck to pass, and a refusal shows a toast
 * instead of downloading.
 */
package app.download2

import app.artwork.ViewUtils
import app.download.DownloadItem
import com.garvenix.orgs.data.download.DownloadService
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartDownloadCoroutine(
    private val host: DownloadsFragment,
    private val fileRef: DownloadItem
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val act = host.activity as? AppCompatActivity ?: return

        val targetPath = withContext(
            Dispatchers.Main.immediate,
            { pickDestination(act, false) }
        ) as String? ?: return

        // An empty path needs the permission check before downloading.
        if (targetPath.length == 0) {
            val granted = withContext(
                Dispatchers.Main.immediate,
                { GalleryPermissionCheck(act).check() }
            ) as Boolean
            if (!granted) {
                ViewUtils.showToast(
                    act,
                    host.getString(2131886579)
                )
                return
            }
        }

        // Non-empty paths reach this call directly; an empty path reaches it only after permission
        // was granted.
        DownloadService.startDownload(act, fileRef, targetPath)
    }
}
