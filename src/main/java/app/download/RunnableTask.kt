/*
 * Runs one of many unrelated deferred jobs, chosen in run by taskId, using three untyped slots
 * whose meaning depends on that id. Each branch casts primary, secondary and tertiary to the types
 * it needs, so whoever builds the task must pair the id with matching objects, or run fails with a
 * ClassCastException. The jobs include running a download and cleaning up after it, storing an
 * export result, wiring playback sources, guarded dialog and toast updates, analytics and
 * personalization events, emoji font loading, event transport scheduling, ending a view transition
 * and reporting work completion.
 * Kinds 2 (playback source wiring whose SourceHolder, SourceList, MediaSource and ChannelBinding exist nowhere) and 7 (another MediaPreviewDialog's view holder), that nothing builds, are not kept.
 * Kinds 4, 5, 8, 9, 10, 12, 14, 15 and the else arm, copies of Media3's, Firebase's, datatransport's, Fragment's and WorkManager's internals that nothing builds, are not kept.
 */
package app.download

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.emoji2.text.EmojiCompat

import app.account.MultiTypeAdapter
import app.ads.UrlUtils
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.comments.PlayerDialog
import app.databinding.ConstraintBinding
import app.databinding.HomeBinding
import app.detail.MediaPreviewDialog
import app.diagnostics.ErrorKind
import app.diagnostics.FailureReason
import app.diagnostics.TrackedOperation
import app.playback.PlaybackSession
import app.playback.populateTrackOptions
import app.sheet.ActionSheetDialog

import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.ui.player.PlayerActivity

import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor

class RunnableTask : Runnable {
    /**
     * Picks the branch in run. Ids without a branch do nothing.
     */
    val taskId: Int
    val primary: Any?
    val secondary: Any?
    val tertiary: Any?

    constructor(primary: Any?, secondary: Any?, tertiary: Any?, taskId: Int) {
        this.taskId = taskId
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
    }

    private fun refreshDownloadState() {
        val context = primary as Context
        val item = secondary as DownloadItem
        val errorReporter = tertiary as TrackedOperation
        val exportResult = ExportPublisher.publish(
            context.applicationContext,
            item,
            { DownloadUtils.saveDownloads(context) },
            { item.cancelled },
        )
        // Taking the item lock and rechecking that the item has not failed and is still the one
        // registered under its autoStart key stops a late export from overwriting a download that
        // was failed or replaced meanwhile. In that case nothing is reported or saved.
        synchronized(item) {
            if (item.failed || DownloadService.items[item.autoStart] !== item) {
                return
            }
            if (!exportResult.isSuccess) {
                errorReporter.fail(FailureReason.EXPORT, IOException(exportResult.error, exportResult.cause), !item.failed)
            }
            item.fileName = exportResult.uri
            item.exportError = exportResult.error
            // The uri and error are stored whatever the outcome; only the status string tells
            // success ("ready") from failure ("unavailable").
            item.status = if (exportResult.isSuccess) "ready" else "unavailable"
            DownloadUtils.saveDownloads(context)
        }
    }

    private fun initEmojiCompat() {
        val adapter = primary as Context
        val event = secondary as EmojiCompat.InitCallback
        val executor = tertiary as ThreadPoolExecutor
        try {
            // A null config is turned into an exception, so it takes the same catch path as any
            // load failure.
            val typefaceLoader = app.util2.ViewHelper.createEmojiCompatConfig(adapter)
                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            // The font loads on the given executor; event hears how the load ends.
            typefaceLoader.setLoadingExecutor(executor)
            typefaceLoader.registerInitCallback(event)
            EmojiCompat.init(typefaceLoader)
        } catch (throwable: Throwable) {
            // On any failure the throwable goes to event's onFailed and the executor is shut down.
            // On success the executor stays running for the font load.
            event.onFailed(throwable)
            executor.shutdown()
        }
    }

    override fun run() {
        when (taskId) {
            0 -> {
                val service = primary as DownloadService
                val item = secondary as DownloadItem
                val errorReporter = tertiary as TrackedOperation
                try {
                    service.runDownload(item)
                } catch (throwable: Exception) {
                    // Failures are dropped if the item has already failed or the service is
                    // stopping. Otherwise the error is reported, flagged by whether this item and
                    // this service are still the registered pair for the key, and then the item is
                    // failed.
                    if (!item.failed && !service.stopping) {
                        errorReporter.report(
                            ErrorKind.DOWNLOAD,
                            throwable,
                            DownloadService.items[item.autoStart] === item && DownloadService.itemOwners[item.autoStart] === service,
                        )
                        service.failItem(item, throwable)
                    }
                } finally {
                    // This cleanup always runs. The two-argument removes drop an entry only if it
                    // still maps to this reporter or this service, so a newer run for the same key
                    // keeps its registrations.
                    service.operations.remove(item.autoStart, errorReporter)
                    service.resolvingIds.remove(item.autoStart)
                    DownloadService.itemOwners.remove(item.autoStart, service)
                    // The follow-up is posted to the main handler: a failed item is removed there
                    // through DownloadServiceTask id 0, and any other outcome posts DispatchTask
                    // 0.
                    if (item.failed) {
                        service.mainHandler.post(DownloadServiceTask(service, item, 0))
                    } else {
                        service.mainHandler.post(DispatchTask(0))
                    }
                }
            }

            1 -> refreshDownloadState()

            3 -> {
                val dialog = primary as PlayerDialog
                // Skips a dialog that was destroyed or rebound after the task was posted, so an
                // old binding never shows the spinner or the page.
                if (!dialog.released && dialog.viewBinding === secondary as ConstraintBinding) {
                    ((dialog.viewBinding as ConstraintBinding).progressBar as ProgressBar).visibility = View.VISIBLE
                    dialog.showWebPage(dialog.viewBinding as ConstraintBinding, tertiary as String)
                }
            }

            6 -> {
                val dialog = primary as ActionSheetDialog
                if (dialog.isShowing) {
                    val activity = secondary as ActivityBase
                    // The toast appears only while the sheet is still showing and the activity is
                    // neither finishing nor destroyed.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        ViewUtils.showToast(activity, tertiary as String)
                    }
                }
            }

            11 -> {
                val activity = primary as PlayerActivity
                if (!activity.isFinishing) {
                    PlayerActivity.populateTrackOptions(secondary as MultiTypeAdapter, activity, tertiary as MultiTypeAdapter)
                }
            }

            13 -> initEmojiCompat()

        }
    }
}
