/*
 * Runs one of many unrelated deferred jobs, chosen in run by taskId, using three untyped slots
 * whose meaning depends on that id. Each branch casts primary, secondary and tertiary to the types
 * it needs, so whoever builds the task must pair the id with matching objects, or run fails with a
 * ClassCastException. The jobs include running a download and cleaning up after it, storing an
 * export result, wiring playback sources, guarded dialog and toast updates, analytics and
 * personalization events, emoji font loading, event transport scheduling, ending a view transition
 * and reporting work completion.
 */
package app.download

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.AttachedSurfaceControl
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import app.account.MultiTypeAdapter
import app.ads.UrlUtils
import app.analytics.DispatchCallback
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.collect.SourceHolder
import app.collect.SourceList
import app.comments.PlayerDialog
import app.compat.MediaList
import app.config.ConfigValues
import app.data.BottomSheetManager
import app.data.DataController
import app.databinding.ConstraintBinding
import app.databinding.HomeBinding
import app.detail.MediaPreviewDialog
import app.diagnostics.ErrorKind
import app.diagnostics.ErrorReporter
import app.diagnostics.requestMerge
import app.dispatch.PendingCall
import app.emoji.ComponentHelper
import app.events.AnalyticsLogger
import app.fonts.EmojiFontProvider
import app.fonts.EmojiInitCallback
import app.futures.StateField
import app.inject.ValueProvider
import app.media.SampleFormat
import app.media.SurfaceFlags
import app.media.util.StateChecks
import app.personalization.PersonalizationLogger
import app.playback.Callback
import app.playback.ExoHolder
import app.playback.PlaybackSession
import app.scheduling.EventScheduler
import app.sheet.ActionSheetDialog
import app.source.Listener
import app.source.ListenerExtra
import app.source.MediaSource
import app.surface.SurfaceHelper
import app.task3.CompositeAdapter
import app.task3.IntentHandler
import app.task3.ScheduleTask
import app.tasks.Releaser
import app.tracking.ChannelBinding
import app.transition.EffectController
import app.transition.TransitionHost
import app.transport.EventSource
import app.transport.TransportPayload
import app.video.SurfaceSyncHelper
import app.work.Logger2
import app.worker.CompletionObserver
import app.worker.TaskRecord
import app.worker.TaskScheduler
import app.workspec.generationalKey

import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.ui.player.PlayerActivity

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor

class RunnableTask : Runnable {
    /**
     * Picks the branch in run. Ids 0 to 15 have their own branch, and any other value falls
     * through to the work-completion branch.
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

    /**
     * Fixes the id at 14 for event scheduling; the adapter is not kept.
     */
    constructor(scheduler: EventScheduler, event: EventSource, adapter: CompositeAdapter, payload: TransportPayload) {
        taskId = 14
        primary = scheduler
        secondary = event
        tertiary = payload
    }

    private fun refreshDownloadState() {
        val context = primary as Context
        val item = secondary as DownloadItem
        val errorReporter = tertiary as ErrorReporter
        val exportResult = attest(
            context.applicationContext,
            item,
            requestMerge(1, context),
            requestMerge(2, item),
        )
        // Taking the item lock and rechecking that the item has not failed and is still the one
        // registered under its autoStart key stops a late export from overwriting a download that
        // was failed or replaced meanwhile. In that case nothing is reported or saved.
        synchronized(item) {
            if (item.failed || DownloadService.items[item.autoStart] !== item) {
                return
            }
            if (!exportResult.isSuccess) {
                errorReporter.report(ErrorKind.EXPORT, IOException(exportResult.error, exportResult.cause))
            }
            item.fileName = exportResult.uri
            item.exportError = exportResult.error
            // The uri and error are stored whatever the outcome; only the status string tells
            // success ("ready") from failure ("unavailable").
            item.status = if (exportResult.isSuccess) "ready" else "unavailable"
            DownloadService.saveDownloads(context)
        }
    }

    private fun applyPersonalization() {
        val toolbar = primary as PersonalizationLogger
        val armKey = secondary as String
        val config = tertiary as ConfigValues
        val host = toolbar.holder
        val logger = (host.first as ValueProvider).get() as AnalyticsLogger? ?: return
        // Nothing is logged unless both JSON objects have at least one entry and the metadata has
        // an object for this arm key with a non-empty choiceId.
        if (config.metadata.length() < 1 || config.values.length() < 1) return
        val armObject = config.metadata.optJSONObject(armKey) ?: return
        val personalizationId = armObject.optString("choiceId")
        if (personalizationId.isEmpty()) return
        val loggedChoices = host.second as MutableMap<String, String>
        // The choice is recorded under the lock before logging, so the same choiceId for a key is
        // logged once even when several tasks race. A different choiceId replaces the old one and
        // is logged again.
        synchronized(loggedChoices) {
            if (personalizationId == loggedChoices[armKey]) return
            loggedChoices[armKey] = personalizationId
        }
        logger.logEvent(
            "fp",
            "personalization_assignment",
            Bundle().apply {
                putString("arm_key", armKey)
                putString("arm_value", config.values.optString(armKey))
                // This value comes from the arm's personalizationId field, while the _fpc event
                // below uses its choiceId.
                putString("personalization_id", armObject.optString("personalizationId"))
                putInt("arm_index", armObject.optInt("armIndex", -1))
                putString("group", armObject.optString("group"))
            },
        )
        logger.logEvent("fp", "_fpc", Bundle().apply { putString("_fpid", personalizationId) })
    }

    private fun initEmojiCompat() {
        val adapter = primary as ComponentHelper
        val event = secondary as com.bumptech.glide.c_2
        val executor = tertiary as ThreadPoolExecutor
        try {
            // A null config is turned into an exception, so it takes the same catch path as any
            // load failure.
            val typefaceLoader = app.util2.ViewHelper.createEmojiCompatConfig(adapter.context)
                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            // The executor is set under the provider's lock before load is called.
            synchronized((typefaceLoader.loader as EmojiFontProvider).lock) {
                (typefaceLoader.loader as EmojiFontProvider).executor = executor
            }
            (typefaceLoader.loader as EmojiFontProvider).load(EmojiInitCallback(event, executor))
        } catch (throwable: Throwable) {
            // On any failure the throwable goes to event's D and the executor is shut down. On
            // success the executor stays running and is passed on to EmojiInitCallback.
            event.D(throwable)
            executor.shutdown()
        }
    }

    override fun run() {
        when (taskId) {
            0 -> {
                val service = primary as DownloadService
                val item = secondary as DownloadItem
                val errorReporter = tertiary as ErrorReporter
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

            2 -> {
                val activity = primary as PlaybackSession
                val sources = (secondary as SourceHolder).sources()
                val player = activity.controller.player
                val retriever = activity.controller.binding
                retriever.sources = SourceList.create(sources)
                // With an empty list, the current and pending sources keep their old values and
                // tertiary is not used.
                if (sources.isNotEmpty()) {
                    retriever.currentSource = sources[0]
                    retriever.pendingSource = tertiary as MediaSource
                }
                // The media source is built only once, from the sources set above; later runs
                // reuse it and only refresh.
                if (retriever.mediaSource == null) {
                    retriever.mediaSource = ChannelBinding.build(
                        player,
                        retriever.sources,
                        retriever.currentSource,
                        retriever.config,
                    )
                }
                retriever.refresh(player.currentMetadata())
            }

            3 -> {
                val dialog = primary as PlayerDialog
                // Skips a dialog that was destroyed or rebound after the task was posted, so an
                // old binding never shows the spinner or the page.
                if (!dialog.released && dialog.viewBinding === secondary as ConstraintBinding) {
                    ((dialog.viewBinding as ConstraintBinding).progressBar as ProgressBar).visibility = View.VISIBLE
                    dialog.showWebPage(dialog.viewBinding as ConstraintBinding, tertiary as String)
                }
            }

            4 -> {
                val toolbar = primary as BottomSheetManager
                val format = secondary as SampleFormat
                val holder = (toolbar.second as ExoHolder).owner
                // The format is stored before the event is dispatched. Branch 10 follows the same
                // steps with lastFormat, event code 1017 and callback variant 15.
                holder.pendingFormat = format
                val eventToken = holder.analytics.beginEvent()
                holder.analytics.dispatch(eventToken, 1009, DispatchCallback(eventToken, format, tertiary as Callback, 17))
            }

            5 -> {
                val holder = primary as SurfaceSyncHelper
                val surfaceView = secondary as SurfaceView
                val rootSurfaceControl: AttachedSurfaceControl? = surfaceView.rootSurfaceControl
                // A view without a root surface control gets nothing, and tertiary is not run
                // either.
                if (rootSurfaceControl != null) {
                    // The new group replaces holder.syncGroup. Tertiary runs only after the root
                    // surface control has been added with DispatchTask 6, and before the draw is
                    // applied.
                    val params = MediaList.create().also { holder.syncGroup = it }
                    StateChecks.ensure(
                        params.add(
                            rootSurfaceControl,
                            DispatchTask(6),
                        ),
                    )
                    (tertiary as Runnable).run()
                    SurfaceHelper.applyOnDraw(rootSurfaceControl, SurfaceFlags.create())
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

            7 -> {
                val dialog = primary as MediaPreviewDialog
                val views = secondary as HomeBinding?
                if (dialog.released || dialog.views !== views) return
                val requestUrl = tertiary as String
                // dialog.url is reloaded when the requested URL is a YouTube or media link, or
                // when a different URL was requested while dialog.url is such a link. Otherwise
                // the container is shown in place of the loading, image and overlay views. For
                // example, a requestUrl equal to a plain-page dialog.url takes the last branch.
                if (UrlUtils.isYoutubeUrl(requestUrl) || UrlUtils.isMediaUrl(requestUrl)) {
                    dialog.loadWebPage(dialog.url)
                } else if (requestUrl != dialog.url && (UrlUtils.isYoutubeUrl(dialog.url) || UrlUtils.isMediaUrl(dialog.url))) {
                    dialog.loadWebPage(dialog.url)
                } else {
                    val current = dialog.views
                    if (current != null) {
                        (current.loading as ProgressBar).visibility = View.GONE
                        (current.image as ImageView).visibility = View.GONE
                        (current.overlay as View).visibility = View.GONE
                        (current.container as LinearLayout).visibility = View.VISIBLE
                    }
                }
            }

            8 -> {
                val call = primary as PendingCall
                (secondary as Listener).dispatch(
                    call.index,
                    call.value,
                    tertiary as ListenerExtra,
                )
            }

            9 -> {
                val intent = secondary as Intent
                val storage = tertiary as Releaser
                val executor = primary as IntentHandler
                try {
                    // release(null) sits in finally, so the storage is released even when handle
                    // throws.
                    executor.handle(intent)
                } finally {
                    storage.release(null)
                }
            }

            10 -> {
                val simulator = primary as DataController
                val format = secondary as SampleFormat
                val holder = (simulator.listener as ExoHolder).owner
                holder.lastFormat = format
                val eventToken = holder.analytics.beginEvent()
                holder.analytics.dispatch(eventToken, 1017, DispatchCallback(eventToken, format, tertiary as Callback, 15))
            }

            11 -> {
                val activity = primary as PlayerActivity
                if (!activity.isFinishing) {
                    PlayerActivity.populateTrackOptions(secondary as MultiTypeAdapter, activity, tertiary as MultiTypeAdapter)
                }
            }

            12 -> applyPersonalization()

            13 -> initEmojiCompat()

            14 -> {
                val scheduler = primary as EventScheduler
                val task = secondary as EventSource
                val backend = task.transport
                val payload = tertiary as TransportPayload
                try {
                    val transportBackend = scheduler.registry.get(backend)
                    // An unregistered backend only logs a warning. For a registered one, the
                    // payload is encoded on this thread and the result is queued as ScheduleTask
                    // id 5.
                    if (transportBackend == null) {
                        val message = "Transport backend '$backend' is not registered"
                        EventScheduler.logger.warning(message)
                        IllegalArgumentException(message)
                    } else {
                        scheduler.executor.execute(
                            ScheduleTask(scheduler, task, transportBackend.encode(payload), 5),
                        )
                    }
                } catch (throwable: Exception) {
                    EventScheduler.logger.warning("Error scheduling event ${throwable.message}")
                }
            }

            15 -> {
                val container = primary as ViewGroup
                val listener = tertiary as TransitionHost
                // The transition ends on the container before the effect controller is told to
                // complete this host.
                container.endViewTransition(secondary as View)
                (listener.effect.controller as EffectController).complete(listener)
            }

            else -> {
                val manager = primary as TaskScheduler
                val field = secondary as StateField
                val storage = tertiary as TaskRecord
                // A failed or interrupted wait counts as true.
                val initialized = try {
                    field.get() as Boolean
                } catch (throwable: InterruptedException) {
                    true
                } catch (throwable: ExecutionException) {
                    true
                }
                // Under the manager lock, the record is removed only if it is still the one stored
                // for its key, so a newer record for the same key survives. Every observer then
                // gets the key state and the result.
                synchronized(manager.lock) {
                    val state = generationalKey(storage.spec)
                    val adapter = state.key
                    if (manager.lookup(adapter) === storage) {
                        manager.remove(adapter)
                    }
                    Logger2.get()
                    for (observer in manager.items as ArrayList<CompletionObserver>) {
                        observer.onResult(state, initialized)
                    }
                }
            }
        }
    }
}
