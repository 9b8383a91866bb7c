/*
 * Handles a picked document tree for DownloadFolderActivity: validates the URI, takes a
 * persistable grant, checks on the IO dispatcher that the tree is usable, saves it in preferences
 * and reports the URI string through finishWithResult. Any failure in these steps shows a toast
 * and reports null instead, except cancellation, which is rethrown.
 */
package app.download2

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import app.artwork.ViewUtils
import app.download.ChannelCopier
import app.library.SessionStore
import com.garvenix.orgs.R
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun persistFolderPermission(
    owner: DownloadFolderActivity,
    treeUri: Uri,
    result: ActivityResult,
) {
    runCatching {
        ChannelCopier.validateTree(treeUri)
        // Only the read and write bits of the result's flags are kept, as
        // takePersistableUriPermission accepts just those; without write the require throws.
        val flags = (result.data?.flags ?: 0) and
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        require(flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        owner.requireContext().contentResolver.takePersistableUriPermission(treeUri, flags)
        // Confirm the tree is usable before saving it.
        val context = owner.requireContext().applicationContext
        // A false result fails the require, so an unusable tree is never saved.
        require(withContext(Dispatchers.IO) { readDocumentPath(context, treeUri) })
        treeUri.toString().also {
            SessionStore.sp.edit().putString("download_destination_tree_v1", it).apply()
        }
    }.onSuccess { folder ->
        owner.finishWithResult(folder)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // With no context, e.g. once detached, the toast is skipped but null is still reported.
        owner.context
            ?.let { ctx -> ViewUtils.showToast(ctx, ctx.getString(R.string.download_folder_failed)) }
        owner.finishWithResult(null)
    }
}
