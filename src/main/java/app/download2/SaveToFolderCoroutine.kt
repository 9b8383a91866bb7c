/*
 * Tries to show where a download was saved, stepping through fallbacks until one launch succeeds.
 * DownloadUtils.load runs on the IO dispatcher, and a null result offers save and folder actions
 * instead. Otherwise it opens the folder with ACTION_VIEW, then a video document picker started at
 * that folder. As a last resort it shows a dialog with the path, whose copy button uses
 * ChoiceClickListener mode 0. fragment.onCleanup holds an ActionRunnable across the external
 * launch, and it is run and cleared only when both launches fail.
 */
package app.download2

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import app.ads.ActionRunnable
import app.ads.AdManager
import app.download.DownloadItem
import app.download.DownloadUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import com.garvenix.orgs.data.download.DownloadService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows where a download was saved: opens the folder, falls back to the document picker,
 * and finally shows the path in a dialog.
 */
suspend fun saveToFolderCoroutine(
    context: Context,
    downloads: DownloadItem,
    fragment: DownloadsFragment
) {
    val resolved = withContext(Dispatchers.IO) {
        DownloadUtils.load(context, downloads)
    }

    if (fragment.binding == null) return
    if (!fragment.isAdded) return

    if (resolved == null) {
        val title = fragment.getString(R.string.download_action_title)
        val msg = DownloadUtils.galleryErrorMessage(downloads.exportError)
        val opts = listOf(
            Action("save", fragment.getString(R.string.download_action_save), false),
            Action("folder", fragment.getString(R.string.download_action_folder), false)
        )
        fragment.showActionsSheet(title, msg, opts, DownloadActionHandler(fragment, downloads, 1))
        return
    }

    val ctx = fragment.activity as? AppCompatActivity ?: return

    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(resolved.folder, "vnd.android.document/directory")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // EXTRA_INITIAL_URI exists from API 26 onward, so older versions get the bare view intent.
    if (Build.VERSION.SDK_INT >= 26) {
        intent.putExtra("android.provider.extra.INITIAL_URI", resolved.folder)
    }
    // Any earlier cleanup is run before it is replaced, and the launch counter is bumped before
    // the external activity starts.
    fragment.onCleanup?.invoke()
    AdManager.externalLaunches.incrementAndGet()
    val cancelled = AtomicBoolean()
    fragment.onCleanup = ActionRunnable(cancelled, 1)
    // startActivity throws when no app handles the directory type. runCatching turns that failure
    // into the picker fallback.
    if (runCatching { fragment.startActivity(intent) }.isSuccess) return

    val openIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("video/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (Build.VERSION.SDK_INT >= 26) {
        openIntent.putExtra("android.provider.extra.INITIAL_URI", resolved.folder)
    }
    if (runCatching { fragment.resultLauncher.launch(openIntent) }.isSuccess) return

    fragment.onCleanup?.invoke()
    fragment.onCleanup = null

    MaterialAlertDialogBuilder(ctx)
        .setTitle(R.string.pd_download_history)
        .setMessage(resolved.path + "\n\n" + fragment.getString(R.string.download_folder_path_hint))
        .setPositiveButton(R.string.page_copy_url, ChoiceClickListener(ctx, fragment, resolved, 0))
        .setNegativeButton(R.string.close, null)
        .show()
}
