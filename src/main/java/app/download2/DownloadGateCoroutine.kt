/*
 * Decides which name a download uses and then hands the item off. run takes the name from
 * FilterSelection on the main thread when cached is true, or from the item otherwise. An empty
 * name must pass Card, and a false answer shows a cancel toast and stops. continueWithName builds
 * HomeRepository on the IO dispatcher, then signals fragment.events back on the caller's context.
 */
package app.download2

import androidx.appcompat.app.AppCompatActivity
import app.download.DownloadItem
import app.artwork.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.garvenix.orgs.R

internal class DownloadGateCoroutine(
    private val fragment: DownloadsFragment,
    private val cached: Boolean,
    private val item: DownloadItem
) {
    suspend fun run() {
        // A fragment with no activity ends the gate silently, before any dialog or work starts.
        val activity = fragment.activity as? AppCompatActivity ?: return

        // A null result from FilterSelection ends run without starting anything.
        val user = if (cached) {
            withContext(Dispatchers.Main.immediate) {
                DownloadUtils.FilterSelection(activity, false)
            } ?: return
        } else {
            item.name
        }

        // An empty name needs confirmation before the download goes on
        if (user.length <= 0) {
            val confirmed = withContext(Dispatchers.Main.immediate) {
                Card(activity)
            }

            if (!confirmed) {
                ViewUtils.showToast(
                    activity,
                    fragment.getString(R.string.downloads_continue_cancelled)
                )
                return
            }
        }
        continueWithName(activity, user)
    }

    private suspend fun continueWithName(activity: AppCompatActivity, name: String) {
        val context = activity.applicationContext
        withContext(Dispatchers.IO) {
            HomeRepository(
                context,
                item,
                name
            )
        }
        fragment.events.i(Unit)
    }
}
