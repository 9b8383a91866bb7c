/*
 * Prepares the poster export on the IO dispatcher, then asks the system document picker where to
 * save it and suggests a file name built from the poster title. The export file is kept in
 * pendingExportFile for the picker's result. On any failure the partial file is deleted and the
 * export state is reset.
 */
package app.ui2

import android.content.ActivityNotFoundException
import android.content.Intent
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.common.PosterViewerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref.ObjectRef

internal suspend fun PosterViewerActivity.saveAsCoroutine() {
    val outputRef = ObjectRef<File?>()
    try {
        val image = withContext(Dispatchers.IO) { exportCoroutine(outputRef, this) }
        pendingExportFile = image.file
        // Replace characters that are not allowed in file names
        val cleaned = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]").replace(posterTitle, "_").trim().take(80)
        val baseName = if (cleaned.isBlank()) "Poster" else cleaned
        saveDocumentLauncher.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = image.mime
            putExtra(Intent.EXTRA_TITLE, "$baseName.${image.extension}")
        })
    } catch (error: CancellationException) {
        outputRef.element?.delete()
        discardPendingExport()
        throw error
    } catch (_: ActivityNotFoundException) {
        outputRef.element?.delete()
        discardPendingExport()
        isExporting = false
        ViewUtils.showToast(this, getString(R.string.local_server_unavailable))
    } catch (_: Exception) {
        outputRef.element?.delete()
        discardPendingExport()
        isExporting = false
        ViewUtils.showToast(this, getString(R.string.poster_save_failed))
    }
}
