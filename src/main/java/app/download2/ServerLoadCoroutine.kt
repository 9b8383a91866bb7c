/*
 * Runs the extraction stage of the download flow on a DownloadSheetController: it resolves and
 * groups the streams of one source, then either finishes, reopens the server picker, starts the
 * download directly or opens the quality sheet. Cancellation ends the flow as a failure and is
 * rethrown, so the launching job still completes as cancelled.
 */
package app.download2

import app.artwork.ViewUtils
import app.extractor.extract
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Source
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * Extracts the chosen server's streams and groups them into choices. A single
 * choice starts the download right away, several open the quality picker. When
 * extraction fails or finds no stream, the server picker is shown again.
 */
internal suspend fun DownloadSheetController.loadServer(sourceIndex: Int, source: Source) {
    val appContext = host
    try {
        val choices = SourceGrouper.groupResults(extract(source.url))
        // Throws if the job was cancelled during extraction, which lands in the first catch
        // instead of opening any further UI.
        currentCoroutineContext().ensureActive()
        dismissDialog()
        if (!isActive()) {
            finish(false)
            return
        }
        if (choices.isEmpty()) {
            ViewUtils.showToast(appContext, appContext.getString(R.string.download_server_no_streams))
            showServerPicker()
            return
        }
        if (choices.size == 1) {
            startDownloadOf(sourceIndex, source, choices.first())
            return
        }
        val quality = DownloadDialogs.showQualitySheet(
            appContext,
            poster.title,
            choices,
            onCancel = { finish(false) },
            onPicked = { picked -> startDownloadOf(sourceIndex, source, picked) },
        )
        // A null from the quality sheet ends the flow as a failure; its callbacks cover the cancel
        // and pick outcomes.
        if (quality == null) finish(false)
    } catch (ignore: CancellationException) {
        finish(false)
        throw ignore
    } catch (ignored: Exception) {
        dismissDialog()
        if (isActive()) {
            ViewUtils.showToast(appContext, appContext.getString(R.string.download_server_extract_failed))
            showServerPicker()
        } else {
            finish(false)
        }
    }
}

/** The server load as app/account/AdViewHolder.kt (kind 5) starts it: ServerLoadCoroutine(source, controller, index)(). */
internal class ServerLoadCoroutine(
    private val source: Source,
    private val controller: DownloadSheetController,
    private val sourceIndex: Int,
) {
    suspend operator fun invoke() = controller.loadServer(sourceIndex, source)
}
