/*
 * Runs one download attempt for a chosen stream group. It builds a primary candidate plus fallback
 * mirrors, asks for a destination, may check gallery permission, runs a pre-download check, and
 * then hands an intent to the download service. After each suspending step it checks for
 * cancellation and confirms the controller is still active; if either fails, the attempt finishes
 * unsuccessfully. Failed starts reopen the server picker with a toast, and the dialog is dismissed
 * on every exit through finally.
 */
package app.download2

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import android.content.Intent
import app.artwork.ViewUtils
import app.download.DownloadCandidate
import app.download.DownloadExecutor
import app.download.DownloadSelection
import app.download.DownloadStartResult
import app.download.DownloadUtils
import app.download.PlaybackException
import app.download.TrackSegment
import app.extractor.StreamSource
import app.ui2.MessageDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class DownloadAction(private val request: StreamChoice, private val controller: DownloadSheetController, private val queue: MessageDialog, private val index: Int, private val source: Source) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val c = request.firstStream
            val url = source.url
            val primary = DownloadCandidate(url, c.url, request.quality, c.mimeType, c.headers.toMap(), request.deliveryKind, request.audioVariant)
            // Mirrors after the first become alternatives, capped at 12, so a group of 20 yields
            // 13 candidates. All share the group's quality, delivery kind and label.
            val alternatives = request.streams.drop(1).take(12).map { alt: StreamSource -> DownloadCandidate(source.url, alt.url, request.quality, alt.mimeType, alt.headers.toMap(), request.deliveryKind, request.audioVariant) }
            val selection = DownloadSelection(primary, ArrayList(alternatives))
            controller.dismissDialog()
            val activity = controller.getActivity()
            val path = withContext(Dispatchers.Main.immediate) { pickDestination(activity, true) }
            // Cancellation while the picker was open throws here and reaches the
            // CancellationException handler below.
            scope.coroutineContext.ensureActive()
            // A null path ends the attempt as unsuccessful without any message.
            if (path == null) {
                controller.finish(success = false)
                return
            }
            // Only an empty destination goes through the permission check
            val granted = path.isNotEmpty() || withContext(Dispatchers.Main.immediate) { GalleryPermissionCheck(controller.getActivity()).check() }
            scope.coroutineContext.ensureActive()
            if (!controller.isActive()) {
                controller.finish(success = false)
                return
            }
            // A denied permission only produces a toast; the download still continues.
            if (!granted) {
                ViewUtils.showToast(controller.getActivity(), controller.getActivity().getString(R.string.download_saved_to_gallery))
            }
            // The progress dialog shows the resolved server name while the check runs.
            controller.setDialog(queue)
            queue.apply { message = ServerConfigManager.resolveServerName(index, source) }.updateMessageText()
            // The check result is handed to startDownload further down.
            val check = suspendCoroutineUninterceptedOrReturn<TrackSegment> { DownloadExecutor.runDownloadCheck(selection, it) }
            scope.coroutineContext.ensureActive()
            if (!controller.isActive()) {
                controller.finish(success = false)
                return
            }
            val serverName = ServerConfigManager.resolveServerName(index, source)
            val intentActivity = controller.getActivity()
            val episode: Episode? = controller.episode
            val kind = if (episode == null) "movie" else "episode"
            val title = controller.getMedia().title
            // Movies use the server name as subtitle; episodes use a formatted string carrying the
            // episode number.
            val subtitle = if (episode == null) serverName else controller.getActivity().getString(2131886428, controller.episodeNumber)
            val episodeNumber = controller.episodeNumber
            val label = request.quality
            val urls = listOf(source.url)
            // Episode artwork first, then the title's image, then its cover
            val image = episode?.image?.let { episodeImage ->
                if (episodeImage.isBlank()) controller.getMedia().image.ifBlank { controller.getMedia().cover } else episodeImage
            } ?: controller.getMedia().image.ifBlank { controller.getMedia().cover }
            // An episode index of -1 is sent for movies.
            val intent: Intent = DownloadUtils.buildStartIntent(intentActivity, kind, title, subtitle, episodeNumber, label, urls, image, if (episode == null) -1 else controller.getEpisodeIndex(), serverName)
            // The picked destination travels as an extra, so an empty string is passed through as
            // is.
            intent.putExtra("sd_download_destination_tree", path)
            // The media id is attached to the intent before the service starts it.
            val result: DownloadStartResult = DownloadUtils.startDownload(controller.getActivity(), DownloadUtils.putWorkId(controller.getMedia().id, intent), check)
            scope.coroutineContext.ensureActive()
            controller.dismissDialog()
            if (!controller.isActive()) {
                controller.finish(success = false)
                return
            }
            if (result.started) {
                controller.finish(success = true)
                return
            }
            // A waiting result with pending items ends with a toast only and does not offer
            // another server.
            if (result.itemId > 0 && result.error == "download_waiting_for_bytes") {
                ViewUtils.showToast(controller.getActivity(), controller.getActivity().getString(R.string.download_action_toast))
                controller.finish(success = false)
                return
            }
            // Any other failed start lets the user pick a different server.
            ViewUtils.showToast(controller.getActivity(), controller.getActivity().getString(R.string.download_failed))
            controller.showServerPicker()
        } catch (e: CancellationException) {
            controller.finish(false)
            throw e
        } catch (err: PlaybackException) {
            controller.dismissDialog()
            if (controller.isActive()) {
                ViewUtils.showToast(controller.getActivity(), controller.getActivity().getString(R.string.tv_download_failed))
                controller.showServerPicker()
            } else {
                controller.finish(false)
            }
        } catch (e: Exception) {
            controller.dismissDialog()
            if (controller.isActive()) {
                ViewUtils.showToast(controller.getActivity(), controller.getActivity().getString(R.string.download_failed))
                controller.showServerPicker()
            } else {
                controller.finish(false)
            }
        } finally {
            // Runs on every exit, including cancellation, so the dialog never outlives the
            // attempt.
            controller.dismissDialog()
        }
    }
}
