/*
 * Runs video downloads as a started service. A START intent builds a DownloadItem and registers it
 * in the shared items map. It then either queues the item (state 4) or starts a per-item thread
 * that resolves a media URL, fetches it as one file or as an HLS stream, and verifies and
 * publishes the result. PAUSE, RESUME and CANCEL intents act on items by id and close that item's
 * open connections through connectionGuard. One item at a time holds the foreground notification
 * (notification id = item id + 100), and id 0 is a preparing notification used at startup. A
 * generation counter, bumped on every network change, lets the retry loops tell a network change
 * apart from a real failure.
 */
package com.garvenix.orgs.data.download

import app.extractor.CallTracker
import app.extractor.LambdaDispatcher
import app.diagnostics.DiagnosticEventFactory
import app.diagnostics.Diagnostics
import app.diagnostics.DispatchLambda
import app.diagnostics.CallbackDispatcher
import app.diagnostics.TrackedOperation
import app.diagnostics.FailureReason
import app.diagnostics.HttpCodeException
import app.download.CandidateHasher
import app.download.CandidateMatcher
import app.download.ChannelCopier
import app.download.ConnectionCloser
import app.download.LeaseEntry
import app.download.ConnectionRegistry
import app.download.Connections
import app.download.DownloadCandidate
import app.download.DownloadCancelCheck
import app.download.DownloadConnection
import app.download.DownloadException
import app.download.DownloadItem
import app.download.DownloadStartResult
import app.download.State
import app.download.DownloadThreadFactory
import app.download.DownloadUrls
import app.download.DownloadProgressCallback
import app.download.DownloadUtils
import app.download.ExportPublisher
import app.download.FirstFieldComparator
import app.download.HttpDownloader
import app.download.HttpStatusException
import app.download.DownloadServiceTask
import app.download.MediaParser
import app.download.NetworkMonitor
import app.download.NetworkUnavailableException
import app.download.NotificationChannels
import app.download.DownloadStopTask
import app.download.PendingDownloadDrain
import app.download.DownloadRequestFunction
import app.download.DownloadStateUpdater
import app.download.PreparedHolder
import app.download.DownloadServiceAction
import app.download.DownloadServiceTask2
import app.extractor.StreamSource
import app.extractor.buildExtractorRequest
import app.extractor.decodeUrl
import app.extractor.directMediaLinks
import app.extractor.parseSources
import app.download.HlsDownloader
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.FileProvider
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import app.playback.PlayerUtils
import app.library.LocalizedStrings
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DownloadService : Service() {

    companion object {
        @JvmField
        @Volatile
        var running = false

        @JvmField
        @Volatile
        var lastProgressTime = 0L

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at the same object.
         * stopIfFinished acts only when instance === this, so a destroyed instance cannot stop the
         * service that replaced it.
         */
        @JvmField
        @Volatile
        var instance: DownloadService? = null

        /**
         * Shared helper used here for media scanning after publish and for the global byte count
         * in reportProgress.
         */
        @JvmField
        val DOWNLOAD_UTILS = DownloadUtils

        /**
         * Keyed by item id. Many methods compare items[id] === item by identity, so a worker whose
         * item was removed or replaced under the same id stops touching notifications and files.
         */
        @JvmField
        val items = ConcurrentHashMap<Int, DownloadItem>()

        /**
         * Starts at 1, so real item ids are always positive. handleIntent treats id > 0 as an
         * action target, and foreground id 0 is left free for the preparing notification.
         */
        @JvmField
        val idGenerator = AtomicInteger(1)

        /**
         * putIfAbsent in startResolving lets only one service instance claim an item id. A second
         * claim queues the item instead of starting another resolve thread.
         */
        @JvmField
        val itemOwners = ConcurrentHashMap<Int, DownloadService>()

        /**
         * A single thread runs DownloadStopTask. Together with workerRunning, this keeps at
         * most one drain submitted at a time.
         */
        @JvmField
        val queueExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Set on every startQueueWorker call, even when no new drain is submitted, so a request
         * made while a drain runs is still recorded in this flag.
         */
        @JvmField
        val workerRequested = AtomicBoolean()

        @JvmField
        val workerRunning = AtomicBoolean()

        /**
         * Default parallel limit. onCreate replaces it with DownloadUtils.parallelLimit() when
         * that value is positive.
         */
        @JvmField
        @Volatile
        var maxConcurrent = 3

        @JvmField
        val bytesCounter = AtomicLong()

        /**
         * Runs the disconnects of closed connections (CallbackDispatcher kind 3), since a
         * disconnect may block.
         */
        @JvmField
        val cleanupExecutor: ExecutorService = Executors.newSingleThreadExecutor(DownloadThreadFactory(0))

        @JvmField
        val pendingPrepared = ConcurrentHashMap<String, PreparedHolder>()

        /**
         * A fixed pool of two threads with a bounded queue of 32. Under DiscardPolicy a task
         * submitted when both threads are busy and the queue is full is dropped without an
         * exception.
         */
        @JvmField
        val transferExecutor = ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(32),
            DownloadThreadFactory(2),
            ThreadPoolExecutor.DiscardPolicy()
        )

        /**
         * Throws a DownloadException code when the finished output is not usable. For HLS, the
         * local file must be a playlist starting with #EXTM3U and every counted segment must be
         * done (for example 30/30, never 0/0). For a single file, it must be non-empty and, when
         * totalBytes is known, exactly that long; ChannelCopier.verify then checks the content
         * itself.
         */
        @JvmStatic
        fun verifyFileStatic(item: DownloadItem) {
            val file = File(item.localPath)
            if (item.isHls) {
                if (
                    !file.isFile ||
                    !file.readText().startsWith("#EXTM3U") ||
                    item.segmentsTotal <= 0 ||
                    item.segmentsDone != item.segmentsTotal
                ) {
                    throw DownloadException("download_hls_incomplete")
                }
            } else {
                // && binds tighter than ||, so the length comparison applies only when totalBytes
                // > 0. An unknown size only requires a non-empty file.
                if (!file.isFile || file.length() <= 0L || item.totalBytes > 0L && file.length() != item.totalBytes) {
                    throw DownloadException("download_incomplete_media")
                }
                try {
                    // Any verification exception, whatever its type, is reported as
                    // download_unsupported_media. runDownload lists that code among the reasons to
                    // blacklist the candidate.
                    ChannelCopier.verify(file)
                } catch (_: Exception) {
                    throw DownloadException("download_unsupported_media")
                }
            }
        }

        /**
         * Only state 0 counts against maxConcurrent. Queued (4), paused (1), finished (2) and
         * failed (3) items do not.
         */
        @JvmStatic
        fun countActive(): Int = items.values.count { it.stateCode == 0 }

        /**
         * An empty path means nothing was ever written, so nothing is deleted.
         */
        @JvmStatic
        fun deleteDownloadFiles(item: DownloadItem) {
            if (item.localPath.length == 0) {
                return
            }
            val file = File(item.localPath)
            // An HLS release is a directory ending in .hls that holds index.m3u8. Only its plain
            // files are deleted before the directory itself, so the whole release goes rather than
            // just the playlist.
            if (file.name == "index.m3u8") {
                val parentName = file.parentFile?.name
                if (parentName != null && parentName.endsWith(".hls")) {
                    file.parentFile?.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
                    file.parentFile?.delete()
                    return
                }
            }
            if (file.exists()) {
                file.delete()
            }
            // The .previous.partial sibling of a single-file download is removed even when the
            // main file is already gone.
            File("${file.path}.previous.partial").delete()
        }

        // The resolved media URL, or the original source URL while nothing is resolved.
        @JvmStatic
        fun getSavedName(item: DownloadItem): String = item.mediaUrl.ifEmpty { item.sourceUrl }

        /**
         * Set by DownloadUtils.loadDownloads before it reads downloads.json, so the list is read
         * once per process.
         */
        @JvmField
        @Volatile
        var started = false

        /**
         * Fills free slots under a changed maxConcurrent and rechecks which item holds the
         * foreground; DownloadUtils.updateSpeed posts it to the main thread.
         */
        @JvmStatic
        fun rescheduleQueue() {
            val service = instance ?: return
            service.resumeQueuedItems()
            service.promoteNextItem(null)
        }

        /**
         * Deletes the downloads the downloads screen picked, through DownloadUtils.removeDownloads,
         * with the running service's context or the application's.
         */
        @JvmStatic
        fun deleteItems(list: List<DownloadItem>) {
            val context: Context = instance ?: LocalizedStrings.appContext ?: return
            DownloadUtils.removeDownloads(context, list.map { it.id })
        }

        /**
         * Retries a download by sending RESUME for its id; a failed item restarts from its first
         * server.
         */
        @JvmStatic
        fun retry(context: Context, item: DownloadItem) {
            val intent = Intent(context, DownloadService::class.java)
                .setAction("com.garvenix.orgs.download.RESUME")
                .putExtra("id", item.id)
            runCatching { context.startService(intent) }
        }

        /**
         * Exports a finished download to its gallery folder (the one it already has).
         */
        @JvmStatic
        fun saveToFolder(context: Context, item: DownloadItem) {
            DownloadUtils.publishToGallery(context, item, null)
        }

        /** The MIME type of a finished file, from its first bytes. */
        @JvmStatic
        fun probeMimeType(file: File): String = DownloadUtils.probeMimeType(file)

        // Called by app/download2/StartDownloadCoroutine.
        /** Starts [item]'s download anew, saved under [path] ("" is the app's storage): its START intent. */
        @JvmStatic
        fun startDownload(activity: Context, item: DownloadItem, path: String) {
            val intent = Intent(activity, DownloadService::class.java).setAction("com.garvenix.orgs.download.START")
                .putExtra("kind", item.kind).putExtra("title", item.title).putExtra("episode", item.episode)
                .putExtra("number", item.number).putExtra("quality", item.quality).putExtra("urls", arrayOf(item.sourceUrl))
                .putExtra("image", item.image).putExtra("mediaId", item.mediaId).putExtra("sd_download_work_id", item.workId)
                .putExtra("season", item.season).putExtra("sourceTitle", item.sourceTitle).putExtra("sd_download_destination_tree", path)
            runCatching { activity.startService(intent) }
        }
    }

    // ======== Per-item state ========
    val resolvingIds: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * One ErrorReporter per item id, created in startResolving. runDownload and publishDownload
     * use it to mark the current phase or a failure.
     */
    val operations = ConcurrentHashMap<Int, TrackedOperation>()
    /**
     * Download threads post notification work here so that notifications are always built on the
     * main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Used only to launch StartupRestoreTask. It is cancelled in onDestroy.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds intents that arrive before networkFlag is set, including null intents from a sticky
     * restart. Only the first addition launches the restore task.
     */
    val pendingIntents = ArrayList<Intent?>()
    /**
     * -1 means no foreground notification, 0 means the preparing notification, and any other value
     * is the item id whose notification (id + 100) keeps the service in the foreground.
     */
    var foregroundId = -1
    /**
     * Weak keys, so a tracked connection is not kept alive by this map. onDestroy closes every
     * connection still present.
     */
    val connections: MutableMap<HttpURLConnection, Boolean> =
        Collections.synchronizedMap(WeakHashMap<HttpURLConnection, Boolean>())
    /**
     * Maps a connection to the item that opened it. This lets PAUSE and CANCEL close only that
     * item's sockets.
     */
    val connectionOwners: MutableMap<HttpURLConnection, Int> =
        Collections.synchronizedMap(WeakHashMap<HttpURLConnection, Int>())

    /**
     * Every connection from openConnection is registered here under a lease. check and close are
     * handed to both downloaders, and networkChanged runs its pending lease actions.
     */
    val connectionGuard = ConnectionRegistry({ app.library.SessionStore.sp.getBoolean("download_wifi_only", true) }, DownloadServiceAction(this, 2), CallbackDispatcher(3, this))
    /**
     * Retry loops read this before an attempt. A failure counts as a real error only if the value
     * has not changed, meaning no network change happened during the attempt.
     */
    val generation = AtomicLong()

    /**
     * While false, onStartCommand only buffers intents, and resumeQueuedItems and stopIfFinished
     * do nothing.
     */
    var networkFlag = false
    /**
     * When true, stopIfFinished does nothing.
     */
    var finishing = false

    /**
     * Volatile because download threads poll it in their loops. It is set by onDestroy and
     * onTimeout so that every loop unwinds.
     */
    @JvmField
    @Volatile
    var stopping = false
    var networkMonitor: NetworkMonitor? = null

    /**
     * Submits a drain only on the false-to-true change of workerRunning. Calls made while a drain
     * is marked running just leave workerRequested set.
     */
    // ---- Called by download2's DownloadActionHandler (the item menu's retry) and app.download's
    // DownloadCancelCheck kinds 1 and 2 (handleItem: the network wait) ----
    fun retryItem(item: DownloadItem) = handleIntent(Intent(this, DownloadService::class.java)
        .setAction("com.garvenix.orgs.download.RESUME").putExtra("id", item.id))

    fun handleItem(item: DownloadItem) = waitForNetwork(item)

    fun startQueueWorker() {
        val appContext = applicationContext
        workerRequested.set(true)
        if (!workerRunning.compareAndSet(false, true)) {
            return
        }
        queueExecutor.execute(DownloadStopTask(appContext, this))
    }

    fun startResolving(item: DownloadItem) {
        // Preconditions: the service is not stopping, the item is not cancelled, the item is still
        // the one mapped under its id, and no resolve is already running for it.
        if (!stopping && !item.cancelled) {
            if (items[item.id] === item && !resolvingIds.contains(item.id)) {
                // A non-null result means the id is already claimed, whichever instance claimed
                // it. The item is then queued and ServiceTask is posted to try again after 500 ms.
                if (itemOwners.putIfAbsent(item.id, this) != null) {
                    item.stateCode = 4
                    mainHandler.postDelayed(DownloadServiceTask2(this, 2), 500L)
                    return
                }
                // The item is offered the foreground first, so its thread starts with a
                // notification able to keep the service alive.
                promoteNextItem(item)
                // The second membership check covers two callers racing past the contains test
                // above; only the one whose add succeeds starts a thread.
                if (!resolvingIds.add(item.id)) {
                    return
                }
                // The diagnostic route id is workId, or mediaId as text when workId is blank. The
                // episode label is sent only for episodes.
                val event = DiagnosticEventFactory.create(
                    item.kind,
                    if (item.workId.isBlank()) item.mediaId.toString() else item.workId,
                    item.title,
                    if (item.kind == "episode") item.episode else "",
                    item.sourceTitle,
                    "download_resolve",
                    item.sourceUrl
                )
                lateinit var operation: TrackedOperation
                // The lambda reads the lateinit variable, so it must not be invoked before this
                // assignment completes. Otherwise it throws UninitializedPropertyAccessException.
                operation = TrackedOperation(Diagnostics.currentOwnerKey, Diagnostics::ownerEpoch) { operation }
                operation.begin(event)
                operations[item.id] = operation
                // Each new resolve run starts with an empty blacklist, so candidates that failed
                // in an earlier run are tried again.
                item.failedCandidates.clear()
                // Each resolve runs on its own named thread, dl-<id>, outside the executors, so
                // blocking network waits do not hold up other items.
                val thread = Thread {
                    // A failure fails the item unless it was cancelled or the service stops. On the
                    // way out the id is released, and a cancelled item is removed here, since CANCEL
                    // leaves that to the running thread.
                    try {
                        runDownload(item)
                    } catch (e: Exception) {
                        if (!item.cancelled && !stopping) {
                            failItem(item, e)
                        }
                    } finally {
                        resolvingIds.remove(item.id)
                        itemOwners.remove(item.id, this)
                        mainHandler.post(DownloadServiceTask(this, item, if (item.cancelled) 0 else 5))
                        // The freed slot goes to the next queued item (DownloadServiceTask2 kind 1).
                        mainHandler.post(DownloadServiceTask2(this, 1))
                    }
                }
                thread.name = "dl-${item.id}"
                thread.start()
            }
        }
    }

    fun updateNotification(item: DownloadItem) {
        // Ignores cancelled items and items no longer mapped under their id, so a late post from a
        // finished worker cannot bring back a removed notification.
        if (!item.cancelled && items[item.id] === item) {
            val notification = buildNotification(item)
            // The foreground holder is still running or paused, so it keeps the foreground and
            // only its content is refreshed.
            if (item.id == foregroundId && (item.stateCode == 0 || item.stateCode == 1)) {
                notificationManager()?.notify(item.id + 100, notification)
                return
            }
            if (item.id == foregroundId) {
                // The foreground holder has reached another state, so promoteNextItem may hand the
                // foreground to another running or paused item before this item's final
                // notification is posted.
                promoteNextItem(null)
                notificationManager()?.notify(item.id + 100, notification)
                return
            }
            notificationManager()?.notify(item.id + 100, notification)
        }
    }

    fun waitForNetwork(item: DownloadItem) {
        // Blocks the calling download thread, polling every 500 ms, while the item is paused or
        // the device is offline. The wait ends early on cancel or stop.
        while ((item.paused || !DownloadUtils.canDownloadOnNetwork(this)) && !item.cancelled && !stopping) {
            val offline = !DownloadUtils.canDownloadOnNetwork(this)
            // Reacts only to a change in offline state. Speed is zeroed so the notification does
            // not show a stale rate while waiting.
            if (item.offline != offline) {
                item.offline = offline
                item.bytesPerSecond = 0L
                mainHandler.post(DownloadServiceTask(this, item, 1))
            }
            // An interrupt is swallowed, and the loop condition alone decides when waiting ends.
            try {
                Thread.sleep(500L)
            } catch (_: InterruptedException) {
            }
        }
        // Clearing the flag after the loop makes buildStatusText stop showing the
        // waiting-for-network text.
        if (item.offline) {
            item.offline = false
            mainHandler.post(DownloadServiceTask(this, item, 2))
        }
        // Stopping is turned into an IOException so callers unwind through their catch blocks.
        // Those blocks return at once because stopping is set.
        if (stopping) {
            throw IOException("Download service stopped")
        }
    }

    fun buildActionIntent(id: Int, action: String): PendingIntent {
        val intent = Intent(this, DownloadService::class.java)
        intent.action = action
        intent.putExtra("id", id)
        val pendingIntent: PendingIntent
        // RESUME may have to restart a stopped service from the notification, so on Android O and
        // later it uses a foreground-service PendingIntent.
        if (action == "com.garvenix.orgs.download.RESUME" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(
                this,
                action.hashCode() + (id + 100) * 10,
                intent,
                DownloadUtils.pendingIntentFlags()
            )
        } else {
            pendingIntent = PendingIntent.getService(
                this,
                action.hashCode() + (id + 100) * 10,
                intent,
                DownloadUtils.pendingIntentFlags()
            )
        }
        return pendingIntent
    }

    // ======== Intent handling ========

    fun handleIntent(intent: Intent?) {
        // Starts a new download for START, or applies RESUME, PAUSE or CANCEL to an existing item
        // by id. A null intent does nothing.
        if (intent == null) {
            return
        }
        val action = intent.action
        val id = intent.getIntExtra("id", 0)
        if ("com.garvenix.orgs.download.START" == action) {
            // Blank URLs are dropped. With no URL left, or no title, the request is ignored
            // without any notification.
            val sourceUrls: List<String> =
                intent.getStringArrayExtra("urls")?.filter { !it.isBlank() } ?: emptyList()
            val title = intent.getStringExtra("title")
            if (sourceUrls.isEmpty() || title.isNullOrEmpty()) {
                return
            }
            // When a prepared key is given, its holder must still be pending. A missing or done
            // holder means the request was already settled, so it is dropped.
            val preparedKey = intent.getStringExtra("sd_prepared_download") ?: ""
            val holder = if (preparedKey.isNotEmpty()) pendingPrepared[preparedKey] else null
            if (preparedKey.isNotEmpty() && (holder == null || holder.done)) {
                return
            }
            val selection = holder?.prepared
            // With a prepared selection, an active item for the same work, episode and chosen
            // stream is reused. The caller's result is completed with that item's id and a false
            // flag, and no second item is created.
            if (selection != null) {
                // An active download of the same work and choice already exists.
                val existing = items.values.firstOrNull { candidate ->
                    candidate.isActive() &&
                        candidate.kind == (if ("episode" == intent.getStringExtra("kind")) "episode" else "movie") &&
                        (
                            if (!(intent.getStringExtra("sd_download_work_id") ?: "").isBlank()) {
                                candidate.workId == intent.getStringExtra("sd_download_work_id")
                            } else {
                                candidate.workId.isBlank() && candidate.mediaId == intent.getIntExtra("mediaId", 0)
                            }
                            ) &&
                        candidate.season == intent.getIntExtra("season", -1) &&
                        candidate.number == intent.getIntExtra("number", -1) &&
                        candidate.sourceUrl == selection.key.sourcePage &&
                        candidate.quality == selection.key.quality &&
                        candidate.delivery == selection.key.deliveryKind &&
                        candidate.audio == selection.key.audioVariant
                }
                if (existing != null) {
                    pendingPrepared.remove(preparedKey)
                    holder.result?.complete(DownloadStartResult("download_waiting_for_bytes", existing.id, false))
                    return
                }
            }
            // The holder learns the new id before any failure path can complete it.
            val item = DownloadItem()
            item.id = idGenerator.getAndIncrement()
            val newId = item.id
            item.preparedKey = preparedKey
            if (holder != null) {
                holder.itemId = newId
            }
            item.kind = if ("episode" == intent.getStringExtra("kind")) "episode" else "movie"
            item.title = title
            item.episode = intent.getStringExtra("episode") ?: ""
            item.number = intent.getIntExtra("number", -1)
            item.quality = intent.getStringExtra("quality") ?: ""
            item.image = intent.getStringExtra("image") ?: ""
            item.mediaId = intent.getIntExtra("mediaId", 0)
            item.workId = intent.getStringExtra("sd_download_work_id") ?: ""
            item.season = intent.getIntExtra("season", -1)
            item.sourceTitle = intent.getStringExtra("sourceTitle") ?: ""
            item.destinationTree = intent.getStringExtra("sd_download_destination_tree") ?: ""
            item.sourceUrl = sourceUrls[0]
            item.urls = sourceUrls
            // The selected candidate comes first, then the alternates. urls is rebuilt from their
            // source pages, so serverIndex addresses both lists in step.
            if (selection != null) {
                val candidates = listOf(selection.key) + selection.parts
                item.candidates = candidates
                item.urls = candidates.map { it.sourcePage }
                val selected = selection.key
                item.sourceUrl = selected.sourcePage
                item.quality = selected.quality
                item.delivery = selected.deliveryKind
                // Lowercase hex SHA-256 of the chosen media URL, two digits per byte (a byte 0x0a
                // becomes "0a"), giving 64 characters that CandidateMatcher later compares
                // against.
                item.urlDigest = MessageDigest.getInstance("SHA-256")
                    .digest(selected.mediaUrl.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                item.resourceDigest = DownloadUrls.computeResourceKey(
                    selection.key.sourcePage,
                    selection.key.mediaUrl,
                    DownloadUtils.currentHost()
                )
                item.audio = selection.key.audioVariant
                item.mediaUrl = selection.key.mediaUrl
                item.mimeType = selection.key.mimeType
                item.headers = selection.key.headers
                item.isHls = selection.key.deliveryKind == "hls"
                // Slot 0's stored media URL is blanked while item.mediaUrl keeps it. The first
                // attempt uses the URL directly, but after a failure clears item.mediaUrl,
                // resolveSource scrapes slot 0's page again instead of reusing the failed link.
                // Alternates keep their URL for one reuse.
                item.candidates = item.candidates.mapIndexed { slot, row ->
                    if (slot == 0) row.copy(mediaUrl = "") else row
                }
            }
            item.stateCode = 0
            // Falls back to internal storage when external app storage is unavailable.
            val rootDirectory = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
            if (!rootDirectory.exists()) {
                rootDirectory.mkdirs()
            }
            // Characters not allowed in file names become underscores. For example, title "A/B",
            // episode 3, quality "720p HD" and id 7 give "A_B_E3_720p_HD_7". The id suffix keeps
            // names unique, and no extension is added here.
            val baseName = Regex("[\\\\/:*?\"<>|]").replace(item.title.ifEmpty { "video" }, "_").trim()
            val requestedName = StringBuilder(baseName)
            if (item.kind == "episode") {
                requestedName.append("_E")
                val number = item.number
                requestedName.append(if (number > 0) number else "x")
            }
            if (item.quality.isNotEmpty()) {
                requestedName.append("_")
                requestedName.append(Regex("[^A-Za-z0-9_-]").replace(item.quality, "_").take(32))
            }
            val fileName = requestedName.append("_").append(item.id).toString()
            item.localPath = File(rootDirectory, fileName).absolutePath
            // The item is registered before counting, so it counts itself. With maxConcurrent 3
            // and three items already running, the count is 4 > 3 and the new item is queued.
            items[item.id] = item
            if (countActive() > maxConcurrent) {
                item.stateCode = 4
            }
            startQueueWorker()
            // Without a foreground notification the service may not run the download, so a failure
            // here fails the item with download_service_unavailable.
            if (!startForegroundNotification(item.id, buildNotification(item))) {
                failItem(item, IOException("download_service_unavailable"))
            } else if (item.stateCode == 4) {
                updateNotification(item)
            } else {
                startResolving(item)
            }
        } else if (id > 0) {
            val active = items[id]
            if (active != null) {
                when (action) {
                    "com.garvenix.orgs.download.RESUME" -> {
                        // A finished item (state 2) ignores RESUME. Otherwise errors and pause and
                        // cancel flags are cleared.
                        if (active.stateCode != 2) {
                            active.error = ""
                            active.pauseRequested = false
                            active.paused = false
                            active.cancelled = false
                            // A failed item restarts from the first server. An item with no
                            // resolved media URL also goes back to server 0.
                            if (active.stateCode == 3) {
                                active.serverIndex = 0
                                if (active.downloadedBytes <= 0L) {
                                    active.segmentsDone
                                }
                            } else if (active.mediaUrl.length == 0) {
                                active.serverIndex = 0
                            }
                            active.stateCode = 0
                            // The resumed item is already counted as state 0, so > here means it
                            // would be one more than allowed. In that case it is queued and marked
                            // paused instead of started.
                            if (countActive() > maxConcurrent) {
                                active.stateCode = 4
                                active.paused = true
                                startQueueWorker()
                                updateNotification(active)
                            } else {
                                updateNotification(active)
                                startQueueWorker()
                                if (!resolvingIds.contains(active.id)) {
                                    startResolving(active)
                                }
                            }
                        }
                    }
                    "com.garvenix.orgs.download.CANCEL" -> {
                        // Locking on the item makes the flag change visible to threads
                        // synchronizing on it. Closing the item's connections then makes blocked
                        // reads fail so its worker notices the cancel.
                        synchronized(active) {
                            active.cancelled = true
                        }
                        closeConnectionsOf(active.id)
                        // Removal happens here only when no resolve thread is registered for the
                        // id.
                        if (!resolvingIds.contains(active.id)) {
                            removeItem(active)
                        }
                    }
                    "com.garvenix.orgs.download.PAUSE" -> {
                        // paused is set before the connections close. The worker's catch block
                        // then sees paused and waits instead of counting the broken connection as
                        // a failure.
                        active.paused = true
                        closeConnectionsOf(active.id)
                        active.pauseRequested = true
                        active.stateCode = 1
                        updateNotification(active)
                        startQueueWorker()
                    }
                }
            } else if (
                action == "com.garvenix.orgs.download.CANCEL" ||
                action == "com.garvenix.orgs.download.PAUSE" ||
                action == "com.garvenix.orgs.download.RESUME"
            ) {
                stopForegroundIfIdle()
                notificationManager()?.cancel(id + 100)
            }
        }
    }

    // ======== Foreground + notifications ========

    fun buildNotification(item: DownloadItem): Notification {
        // Builds the notification for the current stateCode. An episode title gains a short
        // episode label only when its number is positive.
        var displayTitle = item.title
        if (item.kind == "episode") {
            val number = item.number
            if (number > 0) {
                displayTitle = displayTitle + " - " + getString(R.string.episode_short, number)
            }
        }
        val builder = NotificationCompat.Builder(this, "downloads")
        builder.setSmallIcon(R.drawable.ic_download_24dp)
        builder.setContentTitle(displayTitle)
        builder.setOnlyAlertOnce(true)
        val extras = Bundle()
        extras.putBoolean("sd_owned_download", true)
        builder.addExtras(extras)
        builder.setContentText(buildStatusText(item))
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(buildStatusText(item)))
        when (item.stateCode) {
            0 -> {
                // When totalBytes is unknown, max is 0 and progress is indeterminate instead of a
                // percentage of nothing.
                builder.setProgress(if (item.totalBytes <= 0L) 0 else 100, item.progressPercent(), item.totalBytes <= 0L)
                builder.setOngoing(true)
                builder.setContentIntent(buildContentIntent(item.id))
                builder.addAction(R.drawable.ic_download_pause_24dp, getString(R.string.download_pause), buildActionIntent(item.id, "com.garvenix.orgs.download.PAUSE"))
                builder.addAction(R.drawable.ic_download_cancel_24dp, getString(R.string.download_cancel), buildActionIntent(item.id, "com.garvenix.orgs.download.CANCEL"))
            }
            // A paused notification is not ongoing, so the user can swipe it away. It offers
            // RESUME instead of PAUSE.
            1 -> {
                builder.setProgress(if (item.totalBytes <= 0L) 0 else 100, item.progressPercent(), item.totalBytes <= 0L)
                builder.setOngoing(false)
                builder.setContentIntent(buildContentIntent(item.id))
                builder.addAction(R.drawable.ic_download_resume_24dp, getString(R.string.download_resume), buildActionIntent(item.id, "com.garvenix.orgs.download.RESUME"))
                builder.addAction(R.drawable.ic_download_cancel_24dp, getString(R.string.download_cancel), buildActionIntent(item.id, "com.garvenix.orgs.download.CANCEL"))
            }
            // A finished download gets an Open action. An HLS release opens its playlist file URI
            // in the player, and other files open through a FileProvider content URI with read
            // permission granted.
            2 -> {
                builder.setProgress(0, 0, false)
                builder.setOngoing(false)
                builder.setAutoCancel(true)
                builder.setContentIntent(buildContentIntent(item.id))
                val openLabel = getString(R.string.download_open)
                var openIntent: PendingIntent? = null
                if (item.localPath.length != 0) {
                    val file = File(item.localPath)
                    if (file.exists()) {
                        if (file.name == "index.m3u8") {
                            val playIntent = PlayerUtils.buildTrailerIntent(this, file.toURI().toString(), item.title)
                            // Request code id * 10 keeps the Open intent apart from the action
                            // intents ((id + 100) * 10 plus a hash) and the content intent ((id +
                            // 100) * 10 + 7).
                            openIntent = PendingIntent.getActivity(this, item.id * 10, playIntent, DownloadUtils.pendingIntentFlags())
                        } else {
                            try {
                                // getUriForFile throws when the file is outside the provider's
                                // configured paths. openIntent then stays null and Open falls back
                                // to the downloads screen.
                                val uri = FileProvider.getUriForFile(this, "com.garvenix.orgss.provider", file)
                                val viewIntent = Intent(Intent.ACTION_VIEW)
                                viewIntent.setDataAndType(uri, DownloadUtils.probeMimeType(file))
                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                openIntent = PendingIntent.getActivity(this, item.id * 10, viewIntent, DownloadUtils.pendingIntentFlags())
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
                builder.addAction(R.drawable.ic_download_resume_24dp, openLabel, openIntent ?: buildContentIntent(item.id))
                builder.addAction(R.drawable.ic_download_cancel_24dp, getString(R.string.download_cancel), buildActionIntent(item.id, "com.garvenix.orgs.download.CANCEL"))
            }
            // A failed item offers RESUME, which handleIntent turns into a retry from the first
            // server.
            3 -> {
                builder.setProgress(0, 0, false)
                builder.setOngoing(false)
                builder.setAutoCancel(true)
                builder.setContentIntent(buildContentIntent(item.id))
                builder.addAction(R.drawable.ic_download_resume_24dp, getString(R.string.download_resume), buildActionIntent(item.id, "com.garvenix.orgs.download.RESUME"))
                builder.addAction(R.drawable.ic_download_cancel_24dp, getString(R.string.download_cancel), buildActionIntent(item.id, "com.garvenix.orgs.download.CANCEL"))
            }
            else -> {
                // Every other state, including queued (4), shows indeterminate progress and stays
                // ongoing.
                builder.setProgress(0, 0, true)
                builder.setOngoing(true)
                builder.setContentIntent(buildContentIntent(item.id))
                builder.addAction(R.drawable.ic_download_pause_24dp, getString(R.string.download_pause), buildActionIntent(item.id, "com.garvenix.orgs.download.PAUSE"))
                builder.addAction(R.drawable.ic_download_cancel_24dp, getString(R.string.download_cancel), buildActionIntent(item.id, "com.garvenix.orgs.download.CANCEL"))
            }
        }
        return builder.build()
    }

    // ======== Item lifecycle ========

    fun removeItem(item: DownloadItem) {
        // Files are deleted only when the map still holds this item or nothing under the id, so a
        // newer item reusing the id keeps its files. remove(key, value) likewise removes only this
        // exact instance.
        val current = items[item.id]
        if (current == null || current === item) {
            runCatching { deleteDownloadFiles(item) }
        }
        items.remove(item.id, item)
        if (items[item.id] == null) {
            runCatching { notificationManager()?.cancel(item.id + 100) }
        }
        // Freeing a slot may let queued items start, and may leave nothing to run, so the service
        // then tries to stop.
        startQueueWorker()
        resumeQueuedItems()
        stopIfFinished()
    }

    // ======== Completion ========

    fun publishDownload(item: DownloadItem) {
        // Skipped while stopping. verifyFileStatic runs before any flag changes, so a bad file
        // throws with the item untouched.
        if (stopping) {
            return
        }
        verifyFileStatic(item)
        if (!item.isHls) {
            File("${item.localPath}.previous.partial").delete()
        }
        // published is set before export. A rerun of runDownload for this item then only
        // re-verifies and republishes instead of downloading again.
        item.published = true
        DOWNLOAD_UTILS.saveDownloads(this)
        operations[item.id]?.report("export_publish")
        item.exportStatus = "pending"
        startQueueWorker()
        val published = ExportPublisher.publish(this, item, DownloadServiceAction(this, 1)) { item.cancelled || stopping }
        // An export failure is recorded and reported but does not fail the download. The item
        // still reaches state 2, with exportStatus "unavailable" and the export error in its
        // status text.
        if (!published.isSuccess) {
            operations[item.id]?.fail(
                FailureReason.EXPORT,
                IOException(published.error, published.cause),
                !(item.cancelled || stopping)
            )
        }
        item.exportUri = published.uri
        item.exportError = published.error
        item.exportStatus = if (published.isSuccess) "ready" else "unavailable"
        startQueueWorker()
        if (!item.cancelled && !stopping) {
            item.stateCode = 2
            // Snapping downloadedBytes to a known total makes progress read 100% even when the
            // last count lagged.
            item.downloadedBytes = if (item.totalBytes > 0L) item.totalBytes else item.downloadedBytes
            item.paused = false
            mainHandler.post(DownloadServiceTask(this, item, 3))
        }
    }

    fun stopForegroundIfIdle() {
        // Returns when no item holds the foreground (-1) or when only the preparing notification
        // (0) does.
        val activeId = foregroundId
        if (activeId <= 0) {
            return
        }
        val activeItem = items[activeId]
        // The foreground is dropped only when its item is gone from the map or cancelled. A
        // finished or failed holder keeps it until promoteNextItem moves it.
        if (activeItem != null && !activeItem.cancelled) {
            return
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foregroundId = -1
        notificationManager()?.cancel(activeId + 100)
    }

    fun closeConnectionsOf(id: Int) {
        // Iterating a synchronizedMap view needs the map's own lock. Matching entries are
        // collected and removed under it, and the connections are closed after the lock is
        // released.
        val owned = synchronized(connectionOwners) {
            val matching = connectionOwners.entries
                .filter { it.value == id }
                .map { it.key }
            for (connection in matching) {
                connectionOwners.remove(connection)
            }
            matching
        }
        for (connection in owned) {
            connectionGuard.close(connection)
        }
    }

    // ======== Resolve + download ========

    fun downloadSingleFile(item: DownloadItem) {
        // When delivery is known, the saved name is used as the URL with no referer. Otherwise
        // DownloadUtils.parseRefererUrl splits it, and element 0 is the URL.
        val endpoint: Array<String?> = if (!item.delivery.isBlank()) {
            arrayOf(getSavedName(item), null)
        } else {
            DownloadUtils.parseRefererUrl(getSavedName(item))
        }
        val url = endpoint[0]!!
        // A path already inside an HLS release cannot take a single-file download.
        if (item.localPath.endsWith("/index.m3u8")) {
            throw IOException("download_choice_unavailable")
        }
        // When the local path has no video extension, one is taken from the URL path with its
        // query removed. m3u8 maps to .mp4, and anything unknown maps to .ts. For instance, when
        // the URL's last dot sits in the host name, the suffix contains "/" and fails the pattern,
        // giving .ts.
        if (!Regex("\\.(mp4|mkv|webm|ts|avi)$", RegexOption.IGNORE_CASE).containsMatchIn(item.localPath)) {
            val basePath = item.localPath
            val query = url.indexOf('?')
            val cleanUrl = if (query >= 0) url.substring(0, query) else url
            val lastDot = cleanUrl.lastIndexOf('.')
            var requestedExt: String
            if (lastDot >= 0) {
                requestedExt = cleanUrl.substring(lastDot).lowercase()
                if (!Regex("^\\.(mp4|m3u8|mkv|webm|ts|avi)$").matches(requestedExt)) {
                    requestedExt = ".ts"
                }
            } else {
                requestedExt = ".ts"
            }
            item.localPath = basePath + (if (requestedExt == ".m3u8") ".mp4" else requestedExt)
        }
        // The transfer state is seeded from the item's saved identity, location, validator and
        // byte counts. restarted starts false for every call.
        val downloadState = State(item.identity, item.location, item.validator, item.totalBytes, item.downloadedBytes, false)
        var retries = 0
        while (!item.cancelled && !stopping) {
            // The generation is read before each attempt, so the catch can tell whether the
            // network changed during it.
            val gen = generation.get()
            try {
                val engine = HttpDownloader(
                    DownloadRequestFunction(this, endpoint, item, 1),
                    DownloadCancelCheck(this, item, 2),
                    DownloadCancelCheck(item, this, 3),
                    DownloadStateUpdater(item, 0),
                    BytesListener(this, item, 1),
                    connectionGuard::check,
                    connectionGuard::close
                )
                val serverUrl = item.urls.getOrNull(item.serverIndex) ?: ""
                engine.download(url, serverUrl, File(item.localPath), downloadState)
                if (!item.cancelled && !stopping) {
                    // After a transfer, the method waits out any pause or outage before
                    // publishing. Cancel or stop during that wait skips publishing.
                    waitForNetwork(item)
                    if (!item.cancelled && !stopping) {
                        publishDownload(item)
                    }
                }
                return
            } catch (e: IOException) {
                if (item.cancelled || stopping) {
                    return
                }
                // A pause breaks the connection on purpose. The method waits, then retries without
                // counting an attempt.
                if (item.paused) {
                    waitForNetwork(item)
                    continue
                }
                // Only a failure with the network up and unchanged counts. 401, 403, 410 and
                // not-media are final at once. Others retry with waits of 1, 2, 3 and 4 seconds,
                // and the fifth counted failure is thrown.
                if (e !is NetworkUnavailableException && generation.get() == gen && DownloadUtils.canDownloadOnNetwork(this)) {
                    if (setOf("download_http_401", "download_http_403", "download_http_410", "download_not_media").contains(e.message)) {
                        throw e
                    }
                    if (++retries >= 5) {
                        throw e
                    }
                    Thread.sleep(retries * 1000L)
                    continue
                }
                // A network loss or change does not count. The method waits for connectivity and
                // tries again.
                waitForNetwork(item)
            }
        }
    }

    fun downloadHlsStream(item: DownloadItem) {
        // The HLS endpoint is resolved the same way as in downloadSingleFile: used as is when
        // delivery is known, otherwise split by parseRefererUrl.
        val endpoint: Array<String?> = if (!item.delivery.isBlank()) {
            arrayOf(getSavedName(item), null)
        } else {
            DownloadUtils.parseRefererUrl(getSavedName(item))
        }
        val originalFile = File(item.localPath)
        // An existing release path (index.m3u8 inside a .hls directory) is reused. Otherwise the
        // release directory is the current local path plus ".hls".
        val release = if (originalFile.name == "index.m3u8" && originalFile.parentFile?.name?.endsWith(".hls") == true) {
            originalFile.parentFile!!
        } else {
            File("${item.localPath}.hls")
        }
        // A leftover single file at the old path is deleted once the item becomes an HLS release,
        // so no stray partial file remains.
        if (originalFile != File(release, "index.m3u8") && originalFile.exists()) {
            originalFile.delete()
        }
        item.localPath = File(release, "index.m3u8").absolutePath
        item.isHls = true
        val result = HlsDownloader(
            DownloadRequestFunction(this, endpoint, item, 0),
            DownloadServiceAction(this, 0),
            DownloadCancelCheck(item, this, 0),
            DownloadCancelCheck(this, item, 1),
            DownloadProgressCallback(item, 0, this),
            connectionGuard::check,
            connectionGuard::close
        )
        result.onBytes = { bytes: Long ->
            item.segmentBytes += bytes
            reportProgress(item, bytes)
        }
        result.audio = item.audio
        val playlistUrl = endpoint[0]!!
        val quality = item.quality
        result.baseUrl = URL(playlistUrl)
        // Fetching the playlist tree fills assets and the playlists to be written locally. Nothing
        // is written to disk before this succeeds.
        result.fetchPlaylist(0, playlistUrl, "index.m3u8", quality)
        val assets = result.assets
        if (assets.isEmpty()) {
            throw IOException("HLS has no media")
        }
        // The directory is created only after a successful fetch with at least one asset.
        release.mkdirs()
        val playlists = result.playlists
        // A SHA-256 over every asset and playlist description. It is written to the identity file
        // only after all assets are stored.
        val playlistIdentity = HlsDownloader.sha256Hex(
            assets.values.joinToString(transform = LambdaDispatcher(19) as (app.download.Asset) -> CharSequence) +
                playlists.joinToString(transform = LambdaDispatcher(22) as (app.download.Playlist) -> CharSequence)
        )
        val identityFile = File(release, "identity")

        var completed = 0
        var totalDownloaded = 0L
        for (asset in assets.values) {
            // Before each asset the method waits for network, and a cancel during the wait ends it
            // without an error.
            result.waitForNetwork()
            if (result.isCancelled()) {
                return
            }
            val assetName = asset.name
            val destFile = File(release, assetName)
            val digestFile = File(release, "$assetName.sha256")
            val validatorFile = File(release, "$assetName.validator")
            val assetUrl = asset.url
            val isKey = asset.key
            // A stored asset is reused only when its digest matches and the server still reports the same validator.
            val reusable = if (
                destFile.exists() &&
                digestFile.exists() &&
                digestFile.readText() == HlsDownloader.fileDigest(destFile) &&
                (!isKey || destFile.length() == 16L) &&
                validatorFile.exists()
            ) {
                // A blank saved validator cannot be compared with the server, so the asset is
                // downloaded again.
                val savedValidator = validatorFile.readText()
                if (!savedValidator.isBlank()) {
                    var connection: HttpURLConnection? = null
                    try {
                        // The reuse probe needs a 200 response and the same validator as the
                        // stored one. Any other IOException only means re-download, but a
                        // NetworkUnavailableException propagates so callers wait for network.
                        connection = result.openAsset(assetUrl, LambdaDispatcher(28) as (Any?) -> Any?)
                        result.checkConnection(connection)
                        val status = connection.responseCode
                        result.checkConnection(connection)
                        status == 200 && HlsDownloader.validatorOf(connection) == savedValidator
                    } catch (e: NetworkUnavailableException) {
                        throw e
                    } catch (_: IOException) {
                        false
                    } finally {
                        connection?.let { result.closeConnection(it) }
                    }
                } else {
                    false
                }
            } else {
                false
            }

            if (!reusable) {
                var attempt = 0
                while (true) {
                    // The try expression either breaks out of the loop on success or yields the
                    // IOException as failure for the retry policy below.
                    val failure: IOException = try {
                        // An open failure after cancel returns quietly. Any other failure is
                        // rethrown; an IOException becomes the failure value, and other exceptions
                        // leave the method.
                        val connection = try {
                            result.openAsset(assetUrl) { connection ->
                                asset.range?.let {
                                    (connection as HttpURLConnection).setRequestProperty("Range", "bytes=${it.first}-${it.first + it.second - 1}")
                                }
                            }
                        } catch (e: Exception) {
                            if (!result.isCancelled()) {
                                throw e
                            }
                            return
                        }
                        // AtomicFile writes beside the target and replaces it only on finishWrite.
                        // A failed write leaves any earlier copy of the asset in place.
                        val atomicFile = AtomicFile(destFile)
                        var output: FileOutputStream? = null
                        try {
                            result.checkConnection(connection)
                            val status = connection.responseCode
                            result.checkConnection(connection)
                            if (status >= 400) {
                                // A Retry-After that is not a plain number of seconds becomes
                                // Long.MAX_VALUE. It then falls outside 0..10, so the status is
                                // not retried.
                                val retryAfter = connection.getHeaderField("Retry-After")?.let {
                                    it.trim().toLongOrNull() ?: Long.MAX_VALUE
                                }
                                throw HttpStatusException(status, retryAfter)
                            }
                            val contentType = (connection.contentType ?: "").lowercase()
                            // An HTML or JSON body means an error page rather than media. Key
                            // files are exempt from this check.
                            if (!isKey && (contentType.contains("text/html") || contentType.contains("application/json"))) {
                                throw IOException("Server returned a page instead of media")
                            }
                            val range = asset.range
                            if (range != null && status != 206) {
                                throw IOException("Server did not honor HLS byte range")
                            }
                            if (range == null && status != 200) {
                                throw IOException("HLS asset HTTP $status")
                            }
                            // A byte-range asset must come back as 206 with a matching
                            // Content-Range. For example, start 1000 and length 500 require a
                            // header starting "bytes 1000-1499/".
                            if (range != null) {
                                val start = range.first
                                val length = range.second
                                val contentRange = connection.getHeaderField("Content-Range") ?: ""
                                val end = start + length - 1L
                                if (!contentRange.startsWith("bytes $start-$end/")) {
                                    throw IOException("Invalid HLS Content-Range")
                                }
                            }
                            // The expected size is the range length, or Content-Length, or -1 when
                            // unknown. At -1 only the non-empty check below applies.
                            val expectedBytes = if (range != null) {
                                range.second
                            } else {
                                connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                            }
                            // The validator is read before the body, and is stored only after the
                            // asset is committed.
                            val digest = HlsDownloader.validatorOf(connection)
                            output = atomicFile.startWrite()
                            var progressed = 0L
                            connection.inputStream.use { input ->
                                result.checkConnection(connection)
                                val buffer = ByteArray(65536)
                                while (true) {
                                    result.checkConnection(connection)
                                    val read = input.read(buffer)
                                    result.checkConnection(connection)
                                    if (read < 0) {
                                        break
                                    }
                                    output!!.write(buffer, 0, read)
                                    progressed += read
                                    // Key bytes are not counted in download progress. A key longer
                                    // than 16 bytes is rejected as soon as it passes that size.
                                    if (!isKey) {
                                        result.onBytes?.invoke(read.toLong())
                                    }
                                    if (isKey && progressed > 16L) {
                                        throw IOException("Invalid AES-128 key length")
                                    }
                                    // Progress is the bytes of assets already finished plus the
                                    // bytes read so far in the current one.
                                    result.onProgress(completed, assets.size, totalDownloaded + progressed)
                                }
                            }
                            if (progressed == 0L || expectedBytes >= 0L && progressed != expectedBytes) {
                                throw IOException("Incomplete HLS asset")
                            }
                            if (isKey && progressed != 16L) {
                                throw IOException("Invalid AES-128 key length")
                            }
                            result.checkConnection(connection)
                            // output is nulled after commit so the catch block cannot call
                            // failWrite on a committed stream.
                            atomicFile.finishWrite(output)
                            output = null
                            // The digest is written after the asset and the validator last. The
                            // reuse check needs all three files, so an interruption between these
                            // writes makes the next run fetch the asset again.
                            HlsDownloader.writeAtomically(digestFile, HlsDownloader.fileDigest(destFile).toByteArray(Charsets.UTF_8))
                            HlsDownloader.writeAtomically(validatorFile, digest.toByteArray(Charsets.UTF_8))
                        } catch (e: Exception) {
                            // A partial write is discarded. Errors are rethrown unless the
                            // download was cancelled, in which case the method returns.
                            if (output != null) {
                                atomicFile.failWrite(output)
                            }
                            if (!result.isCancelled()) {
                                throw e
                            }
                            return
                        } finally {
                            result.closeConnection(connection)
                        }
                        break
                    } catch (e: IOException) {
                        e
                    }
                    if (result.isCancelled()) {
                        return
                    }
                    // At most three tries per asset. HTTP 408, 429, 500 and 502–504 retry when
                    // Retry-After is absent or 0–10 s, after max(attempt × 1 s, Retry-After).
                    // Attempt 1 with Retry-After 5 waits 5000 ms, and attempt 2 with no header
                    // waits 2000 ms. Socket, DNS, EOF and incomplete-asset errors wait attempt × 1
                    // s. Everything else, including NetworkUnavailableException, is thrown.
                    attempt++
                    val delay: Long? = if (attempt < 3 && failure !is NetworkUnavailableException) {
                        if (failure is HttpStatusException) {
                            val statusCode = failure.statusCode
                            if (statusCode == 408 || statusCode == 429 || statusCode == 500 || statusCode in 502..504) {
                                val retryAfter = failure.retryAfter
                                if (retryAfter != null && retryAfter !in 0L..10L) {
                                    null
                                } else {
                                    maxOf(attempt * 1000L, (retryAfter ?: 0L) * 1000L)
                                }
                            } else {
                                null
                            }
                        } else if (
                            failure is SocketTimeoutException ||
                            failure is SocketException ||
                            failure is UnknownHostException ||
                            failure is EOFException ||
                            failure.message == "Incomplete HLS asset"
                        ) {
                            attempt * 1000L
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    if (delay == null) {
                        throw failure
                    }
                    // The method waits for network before the back-off sleep, and stops if
                    // cancelled meanwhile.
                    result.waitForNetwork()
                    if (result.isCancelled()) {
                        return
                    }
                    Thread.sleep(delay)
                }
            }
            // A reused asset advances the counters like a downloaded one. totalDownloaded adds its
            // size on disk.
            completed++
            totalDownloaded += destFile.length()
            result.onProgress(completed, assets.size, totalDownloaded)
            result.onAssetDone()
        }

        // Playlists are written only after every asset is stored. publishDownload runs only when
        // index.m3u8 then exists in the release directory.
        for (playlist in playlists) {
            HlsDownloader.writeAtomically(File(release, playlist.name), playlist.body.toByteArray(Charsets.UTF_8))
        }
        HlsDownloader.writeAtomically(identityFile, playlistIdentity.toByteArray(Charsets.UTF_8))
        val assetFiles = ArrayList<String>()
        for (asset in assets.values) {
            assetFiles.addAll(listOf(asset.name, "${asset.name}.sha256", "${asset.name}.validator"))
        }
        // The keep set is each asset with its .sha256 and .validator files, the playlists and
        // identity. Any other plain file, such as an asset dropped from a newer playlist, is
        // deleted.
        val contentIdentity = (assetFiles + playlists.map { it.name } + "identity").toSet()
        release.listFiles()
            ?.filter { it.isFile && it.name !in contentIdentity }
            ?.forEach { it.delete() }
        val manifest = File(release, "index.m3u8")
        if (manifest.exists() && !item.cancelled) {
            publishDownload(item)
        }
    }

    fun promoteNextItem(preferred: DownloadItem?) {
        // An idle foreground is dropped first, so a removed or cancelled holder no longer blocks
        // the choice below.
        stopForegroundIfIdle()
        val current = items[foregroundId]
        // A holder that is running, paused or queued keeps the foreground, and the preferred item
        // waits.
        if (current != null && listOf(0, 1, 4).contains(current.stateCode)) {
            return
        }
        var next = preferred
        // The preferred item is used only if it is still mapped, not cancelled, and active or
        // paused. Otherwise the first active item is taken, then the first paused one, in the
        // map's unspecified iteration order.
        if (next != null && (next.cancelled || items[next.id] !== next || !next.isActive() && next.stateCode != 1)) {
            next = null
        }
        if (next == null) {
            next = items.values.firstOrNull { !it.cancelled && it.isActive() }
                ?: items.values.firstOrNull { !it.cancelled && it.stateCode == 1 }
        }
        if (next != null) {
            // The result is ignored. If startForeground fails, foregroundId is unchanged and a
            // later call tries again.
            startForegroundNotification(next.id, buildNotification(next))
        }
    }

    fun failItem(item: DownloadItem, error: Exception) {
        // The error code is stored for display and RESUME clears it. A pending prepared request
        // completes with that code and a false flag.
        item.stateCode = 3
        item.error = DownloadUtils.errorCode(error)
        if (item.preparedKey.length > 0) {
            val holder = pendingPrepared.remove(item.preparedKey)
            holder?.result?.complete(DownloadStartResult(item.error, item.id, false))
        }
        // The prepared key is cleared, so reportProgress cannot complete the same holder again
        // later.
        item.preparedKey = ""
        item.paused = false
        mainHandler.post(DownloadServiceTask(this, item, 5))
    }

    fun buildContentIntent(id: Int): PendingIntent {
        val intent = Intent(this, DownloadsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code (id + 100) * 10 + 7. Id 0, used by the preparing notification, gives 1007,
        // which does not collide with item action codes.
        return PendingIntent.getActivity(
            this,
            (id + 100) * 10 + 7,
            intent,
            DownloadUtils.pendingIntentFlags()
        )
    }

    // ======== Service lifecycle ========

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so stopIfFinished's instance check accepts this service.
        instance = this
        val manager = notificationManager()
        // On Android O and later, notifications need the downloads channel, so it is created
        // before any notification is posted.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.noOp()
            val channel = NotificationChannels.createDownloadsChannel(getString(R.string.download_engine_channel))
            NotificationChannels.showBadgeOnChannel(channel)
            manager.createNotificationChannel(channel)
        }
        // A non-positive parallel limit falls back to 3.
        maxConcurrent = DownloadUtils.parallelLimit().takeIf { it > 0 } ?: 3
        // If the monitor cannot be created, networkMonitor stays null and the service runs without
        // change callbacks, relying on polling in waitForNetwork.
        networkMonitor = runCatching {
            NetworkMonitor(this, ::networkChanged)
        }.getOrNull()
    }

    override fun onDestroy() {
        // stopping is set first so every worker loop unwinds as soon as its blocking call fails.
        stopping = true
        scope.cancel()
        pendingIntents.clear()
        networkMonitor?.close()
        networkMonitor = null
        // Bumps the generation and runs pending lease actions, so in-flight attempts see a changed
        // network and do not count their failure.
        networkChanged()
        // The key snapshot is taken under the map lock. Closing each connection unblocks threads
        // stuck in reads.
        val open = synchronized(connections) { connections.keys.toList() }
        for (connection in open) {
            connectionGuard.close(connection)
        }
        // Items still resolving or running are set back to queued, so they are picked up again
        // rather than left marked as running.
        for (id in resolvingIds) {
            val item = items[id]
            if (item != null && item.stateCode == 0) {
                item.stateCode = 4
            }
        }
        if (networkFlag) {
            startQueueWorker()
        }
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // On Android O and later, a start from START, KICK, RESUME or a sticky restart with no
        // item in the foreground immediately shows a preparing notification under id 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            foregroundId < 0 &&
            (
                intent == null ||
                    action == "com.garvenix.orgs.download.START" ||
                    action == "com.garvenix.orgs.download.KICK" ||
                    action == "com.garvenix.orgs.download.RESUME"
                )
        ) {
            val placeholder = NotificationCompat.Builder(this, "downloads")
                .setSmallIcon(R.drawable.ic_download_24dp)
                .setContentTitle(getString(R.string.download_engine_channel))
                .setContentText(getString(R.string.download_preparing))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(buildContentIntent(0))
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build()
            startForegroundNotification(0, placeholder)
        }
        // Before networkFlag is set, every intent is buffered. Only the first buffered intent
        // launches StartupRestoreTask, and START_STICKY asks the system to restart the service.
        if (!networkFlag) {
            pendingIntents.add(intent)
            if (pendingIntents.size == 1) {
                scope.launch { PendingDownloadDrain(this@DownloadService).drain() }
            }
            return START_STICKY
        }
        // After an intent is handled, free slots are filled, the foreground owner is rechecked,
        // and the service stops if nothing is left.
        handleIntent(intent)
        resumeQueuedItems()
        promoteNextItem(null)
        stopIfFinished()
        return START_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // When the system ends foreground time, every active item is turned into a requested pause
        // (state 1) instead of failed, and the service leaves the foreground and stops.
        stopping = true
        for (item in items.values) {
            if (item.isActive()) {
                item.pauseRequested = true
                item.paused = true
                item.stateCode = 1
            }
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foregroundId = -1
        stopSelf()
        if (networkFlag) {
            startQueueWorker()
        }
    }

    /**
     * Stops the transfer of a download that was removed or abandoned: its item, while still
     * mapped, is marked cancelled, and its open connections are closed so a blocked read fails.
     */
    fun stopDownload(id: Int) {
        items[id]?.let { item -> synchronized(item) { item.cancelled = true } }
        closeConnectionsOf(id)
    }

    /**
     * Runs on the main thread after downloads were removed: the foreground moves to an item that
     * is still there, and the service stops when nothing is left.
     */
    fun onDownloadsChanged(context: Context) {
        stopForegroundIfIdle()
        promoteNextItem(null)
        stopIfFinished()
    }

    // Bumps the network generation and runs every pending connection cancellation.
    fun networkChanged() {
        // Incrementing first means any attempt that read the old generation treats its coming
        // failure as a network change.
        generation.incrementAndGet()
        val leases = connectionGuard.leases
        // Epoch bump and snapshot happen under the lease lock. The actions run outside it, and
        // each one's exception is swallowed so one failure does not skip the rest.
        val actions = synchronized(leases.lock!!) {
            leases.epoch += 1L
            val snapshot = leases.pending.values.toList()
            leases.pending.clear()
            snapshot
        }
        for (action in actions) {
            runCatching { action() }
        }
    }

    fun resumeQueuedItems() {
        // Does nothing while stopping or before networkFlag.
        if (!stopping && networkFlag) {
            var activeCount = countActive()
            if (activeCount >= maxConcurrent) {
                return
            }
            val queued = items.values.filter { it.stateCode == 4 && !it.cancelled }
            // Queued items fill the free slots in FirstFieldComparator order. With maxConcurrent
            // 3, one running and three queued, the first two start and the third stays queued. The
            // count rises even if startResolving queues an item again.
            for (item in queued.sortedWith(FirstFieldComparator())) {
                if (activeCount < maxConcurrent) {
                    item.stateCode = 0
                    item.paused = false
                    startQueueWorker()
                    updateNotification(item)
                    startResolving(item)
                    activeCount++
                    continue
                }
                return
            }
        }
    }

    fun stopIfFinished() {
        // Does nothing while stopping, before networkFlag, while finishing, or in an instance that
        // is no longer current.
        if (!stopping && networkFlag && !finishing && instance === this) {
            stopForegroundIfIdle()
            for (item in items.values) {
                // A live running or queued item keeps the service alive and is offered the
                // foreground.
                if (!item.cancelled && (item.stateCode == 0 || item.stateCode == 4)) {
                    promoteNextItem(item)
                    return
                }
            }
            // The preparing notification is removed. A real item's final notification is detached
            // instead, so its done or failed state stays visible after the service stops.
            ServiceCompat.stopForeground(
                this,
                if (foregroundId == 0) ServiceCompat.STOP_FOREGROUND_REMOVE else ServiceCompat.STOP_FOREGROUND_DETACH
            )
            foregroundId = -1
            stopSelf()
        }
    }

    // ======== Progress + network ========

    fun reportProgress(item: DownloadItem, deltaBytes: Long) {
        // Ignores empty updates, cancelled items and a stopping service. Bytes add to a window of
        // at least 500 ms; for example, 600,000 bytes over 750 ms gives 800,000 B/s, and then the
        // window restarts.
        if (deltaBytes > 0L && !item.cancelled && !stopping) {
            val now = SystemClock.elapsedRealtime()
            if (item.speedWindowStart == 0L) {
                item.speedWindowStart = now
                item.speedBytes = 0L
            }
            item.speedBytes += deltaBytes
            val windowBytes = item.speedBytes
            val elapsed = now - item.speedWindowStart
            if (elapsed >= 500L) {
                item.bytesPerSecond = windowBytes * 1000 / elapsed
                item.speedBytes = 0L
                item.speedWindowStart = now
            }
            DownloadUtils.updateSpeed(deltaBytes)
            // The first real bytes confirm a prepared request with success. The key is cleared
            // under the lock, so the holder is completed once at most, and a holder already done
            // is skipped.
            synchronized(pendingPrepared) {
                if (!item.cancelled && !stopping && items[item.id] === item) {
                    val itemTag = item.preparedKey
                    if (itemTag.length > 0) {
                        item.preparedKey = ""
                        val holder = pendingPrepared.remove(itemTag)?.takeUnless { it.done }
                        holder?.result?.complete(DownloadStartResult("", item.id, true))
                    }
                }
            }
        }
    }

    fun buildStatusText(item: DownloadItem): String {
        // Checks run in priority order. Offline wins, then export status for finished items, then
        // the cast-byte line for running items with a remoteId.
        if (item.offline) {
            return getString(R.string.download_waiting_for_network)
        }
        if (item.stateCode == 2 && item.exportStatus == "pending") {
            return LocalizedStrings.getString(R.string.saving_to_device_download_notice)
        }
        if (item.stateCode == 2 && item.exportStatus != "ready") {
            return LocalizedStrings.getString(R.string.saved_in_app_export_failed_notice) +
                DownloadUtils.galleryErrorMessage(item.exportError)
        }
        if (item.stateCode == 2 && item.exportStatus == "ready") {
            return LocalizedStrings.getString(R.string.saved_to_device_download_notice)
        }
        if (!item.remoteId.isBlank() && item.stateCode == 0) {
            return LocalizedStrings.getString(R.string.cast_downloaded_bytes) +
                ChannelCopier.formatBytes(if (item.isHls) item.segmentBytes else item.downloadedBytes)
        }
        // Otherwise the text joins state, percent, segments or sizes, quality and speed with " ·
        // ". A running HLS item might read state · 40% · 12/30 · quality · speed.
        val parts = ArrayList<String>(4)
        parts.add(
            when (item.stateCode) {
                0 -> getString(R.string.download_running)
                1 -> getString(R.string.download_paused)
                2 -> getString(R.string.download_succeeded)
                3 -> getString(R.string.download_failed)
                else -> getString(R.string.download_preparing)
            }
        )
        if (item.stateCode == 0 && item.totalBytes > 0L) {
            parts.add("${item.progressPercent()}%")
        }
        if (item.isHls) {
            if (item.segmentsTotal > 0) {
                parts.add("${item.segmentsDone}/${item.segmentsTotal}")
            }
        } else {
            // Sizes show "downloaded / total" when the total is known. With no total, the
            // downloaded size shows only after some bytes arrive.
            var downloaded = ChannelCopier.formatBytes(item.downloadedBytes)
            val total = if (item.totalBytes > 0L) ChannelCopier.formatBytes(item.totalBytes) else ""
            if (total.length > 0) {
                downloaded = "$downloaded / $total"
                parts.add(downloaded)
            } else if (item.downloadedBytes > 0L) {
                parts.add(downloaded)
            }
        }
        if (!item.quality.isBlank()) {
            parts.add(item.quality)
        }
        if (item.bytesPerSecond > 0L && item.stateCode == 0) {
            parts.add(item.speedLabel())
        }
        return parts.joinToString(" \u00b7 ")
    }

    /**
     * Returns null when the system service is not a NotificationManager, so every caller uses ?.
     * and skips posting.
     */
    fun notificationManager(): NotificationManager? =
        getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    fun openConnection(
        url: String,
        referer: String?,
        headers: Map<String, String>,
        ownerId: Int
    ): DownloadConnection {
        // A cancelled owner refuses new connections before any socket is opened.
        if (ownerId > 0) {
            val owner = items[ownerId]
            if (owner != null && owner.cancelled) {
                throw IOException("download_cancelled")
            }
        }
        val registry = connectionGuard
        // The connection is registered under a lease token with a closer before it is used.
        // check() throws if the connection is already tracked. Any failure closes the connection
        // and rethrows.
        val token = registry.leases.begin()
        val connection = Connections.open(URL(url))
        try {
            val registration = registry.leases.register(token, ConnectionCloser(registry, 0, connection))
            synchronized(registry.entries) {
                check(!registry.entries.containsKey(connection))
                registry.entries[connection] = LeaseEntry(token, registration)
            }
            registry.leases.end(token)
        } catch (e: Throwable) {
            registry.close(connection)
            throw e
        }
        try {
            // Connect timeout is 20 s and read timeout 30 s, so a stalled server fails the attempt
            // instead of blocking the thread indefinitely.
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            // The identity encoding keeps the received bytes equal to Content-Length and byte
            // ranges, which both downloaders compare against.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Tracking happens before headers are set, so onDestroy and closeConnectionsOf can
            // reach the connection from this point on.
            connections[connection] = true
            if (ownerId > 0) {
                connectionOwners[connection] = ownerId
            }
            if (!referer.isNullOrEmpty()) {
                connection.setRequestProperty("Referer", referer)
            }
            // Only allow-listed headers are copied. Values containing CR or LF are dropped so they
            // cannot split into extra header lines.
            val allowed = setOf("user-agent", "referer", "origin", "accept", "accept-language", "cookie")
            for ((key, value) in headers) {
                val lowerKey = key.lowercase()
                if (allowed.contains(lowerKey) && !value.isBlank() && !value.contains('\r') && !value.contains('\n')) {
                    connection.setRequestProperty(key, value)
                }
            }
            // A final check runs before the connection is returned. A failure here closes it like
            // any other setup error.
            connectionGuard.check(connection)
            return connection
        } catch (e: Throwable) {
            connectionGuard.close(connection)
            throw e
        }
    }

    fun startForegroundNotification(id: Int, notification: Notification): Boolean {
        val current = foregroundId
        // Entering the foreground is needed only for a new holder. The current holder just gets
        // its notification updated.
        if (current != id) {
            val wasPlaceholder = current == 0
            val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 1 else 0
            val notificationId = id + 100
            try {
                ServiceCompat.startForeground(this, notificationId, notification, serviceType)
            } catch (_: Exception) {
                // If the ServiceCompat call throws, plain startForeground is tried. If both fail,
                // the method returns false and foregroundId is unchanged.
                try {
                    startForeground(notificationId, notification)
                } catch (_: Exception) {
                    return false
                }
            }
            foregroundId = id
            // Moving off the preparing notification cancels notification 100 (id 0 + 100).
            if (wasPlaceholder) {
                notificationManager()?.cancel(100)
            }
        } else {
            notificationManager()?.notify(id + 100, notification)
        }
        return true
    }

    fun throttleUpdate(item: DownloadItem) {
        if (stopping) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Limits notification posts to one per item per second. Calls in between are dropped, not
        // delayed.
        if (now - item.lastNotifyTime < 1000L) {
            return
        }
        item.lastNotifyTime = now
        mainHandler.post(DownloadServiceTask(this, item, 4))
    }

    fun resolveSource(item: DownloadItem) {
        // With no URL list, the single source URL is the only server. An index past the list fails
        // with download_source_unavailable.
        val qualityOptions = if (item.urls.isEmpty()) listOf(item.sourceUrl) else item.urls
        val firstOption = qualityOptions.getOrNull(item.serverIndex) ?: throw IOException("download_source_unavailable")
        val prev = item.candidates.getOrNull(item.serverIndex)
        // A stored candidate URL for this slot is used once: it is blanked now, and reused only if
        // its hash is not blacklisted.
        if (prev != null) {
            item.candidates = item.candidates.mapIndexed { i, e ->
                if (i == item.serverIndex) e.copy(mediaUrl = "") else e
            }
            if (!prev.mediaUrl.isBlank()) {
                val failedSet = item.failedCandidates
                if (!failedSet.contains(CandidateHasher.computeCandidateHash(prev.mediaUrl, prev.headers))) {
                    item.mediaUrl = prev.mediaUrl
                    item.mimeType = prev.mimeType
                    item.headers = prev.headers
                    item.isHls = prev.deliveryKind == "hls"
                    return
                }
            }
        }

        item.mimeType = ""
        val noHeaders = emptyMap<String, String>()
        item.headers = noHeaders
        // The extension is checked on the lowercased URL without its query. A URL ending ".MP4?x"
        // counts as direct, while anything else is treated as a page to scrape.
        var lowerOption = firstOption.lowercase()
        val end = lowerOption.indexOf('?')
        if (end >= 0) {
            lowerOption = lowerOption.substring(0, end)
        }
        if (!lowerOption.endsWith(".m3u8") &&
            !lowerOption.endsWith(".mp4") &&
            !lowerOption.endsWith(".mkv") &&
            !lowerOption.endsWith(".webm") &&
            !lowerOption.endsWith(".ts") &&
            !lowerOption.endsWith(".avi")
        ) {
            val directLinks = if (!firstOption.isBlank()) {
                val normalized = decodeUrl(firstOption)
                val extracted = if (normalized.length != 0) {
                    // A URL that names its media is used as it is. Otherwise the page is fetched, and a
                    // non-success status throws HttpCodeException.
                    directMediaLinks(normalized) ?: run {
                        val request = buildExtractorRequest(normalized)
                        if (request != null) {
                            val tracker = CallTracker()
                            try {
                                val call = Connections.client.newCall(request)
                                tracker.track(call)
                                call.execute().use { response ->
                                    if (!response.isSuccessful) {
                                        throw HttpCodeException(response.code)
                                    }
                                    parseSources(response, tracker)
                                }
                            } finally {
                                // The tracker is released whether parsing succeeds or throws.
                                tracker.release()
                            }
                        } else {
                            emptyList()
                        }
                    }
                } else {
                    emptyList()
                }
                extracted.map { StreamSource(it.url, it.quality, it.mimeType, it.headers) }
            } else {
                emptyList()
            }
            val streamList = directLinks.map { link ->
                DownloadCandidate(
                    firstOption,
                    link.url,
                    link.quality,
                    link.mimeType,
                    link.headers.toMap(),
                    MediaParser.inferStreamType(link.url, link.mimeType),
                    MediaParser.inferAudio(link.quality)
                )
            }

            // Pick the best matching candidate that has not failed yet.
            val failedSet = item.failedCandidates
            var chosen: DownloadCandidate? = null
            // The limit of 13 matches runDownload, which gives up once 13 candidates have failed.
            if (failedSet.size < 13) {
                val userQuality = MediaParser.inferQuality(item.quality)
                val hasResolution = Regex("[0-9]{3,4}[pi]", RegexOption.IGNORE_CASE).containsMatchIn(userQuality)
                // The matcher is used only when the requested quality names a resolution, nothing
                // has failed yet, or a resource digest is known.
                if (hasResolution || failedSet.isEmpty() || !item.resourceDigest.isBlank()) {
                    val matcher = CandidateMatcher(
                        item.quality,
                        userQuality,
                        item.delivery,
                        item.audio,
                        hasResolution,
                        item.urlDigest,
                        item.resourceDigest,
                        DownloadUtils.currentHost()
                    )
                    // Distinct links are filtered, capped at 13, and the first one not blacklisted
                    // is taken.
                    chosen = streamList.asSequence()
                        .filter(matcher)
                        .distinctBy(LambdaDispatcher(12) as (DownloadCandidate) -> Any?)
                        .take(13)
                        .firstOrNull { !failedSet.contains(CandidateHasher.computeCandidateHash(it.mediaUrl, it.headers)) }
                }
            }

            if (chosen == null) {
                // On the original first server with no resource digest, the fallback needs exactly
                // one distinct candidate that matches scheme, host, delivery, quality and audio.
                // Two or more give singleOrNull null rather than a guess.
                if (item.serverIndex == 0 && firstOption == item.sourceUrl) {
                    val failed = item.failedCandidates
                    if (!firstOption.isBlank() && item.resourceDigest.isBlank() && failed.size < 13) {
                        val userQuality = MediaParser.inferQuality(item.quality)
                        val matching = streamList.filter { candidate ->
                            val uri = runCatching { URI(candidate.mediaUrl) }.getOrNull()
                            candidate.sourcePage == firstOption &&
                                setOf("https", "http").contains(uri?.scheme) &&
                                !uri?.host.isNullOrBlank() &&
                                uri?.userInfo == null &&
                                setOf("progressive", "hls").contains(candidate.deliveryKind) &&
                                candidate.deliveryKind == item.delivery &&
                                MediaParser.inferQuality(candidate.quality).equals(userQuality, ignoreCase = true) &&
                                candidate.audioVariant == item.audio
                        }
                        chosen = matching
                            .distinctBy { CandidateHasher.computeCandidateHash(it.mediaUrl, it.headers) }
                            .singleOrNull()
                        if (chosen == null || failed.contains(CandidateHasher.computeCandidateHash(chosen.mediaUrl, chosen.headers))) {
                            chosen = null
                        }
                    }
                }
                if (chosen == null) {
                    // No usable candidate: the resolver-empty failure is reported, as retryable
                    // unless cancelled or stopping.
                    operations[item.id]?.fail(FailureReason.RESOLVER_EMPTY, retryable = !(item.cancelled || stopping))
                    throw IOException("download_choice_unavailable")
                }
            }
            item.mediaUrl = chosen.mediaUrl
            item.mimeType = chosen.mimeType
            item.headers = chosen.headers
            item.isHls = chosen.deliveryKind == "hls"
            return
        }
        // A direct URL is hashed with empty headers, the same headers runDownload hashes when it
        // blacklists this URL.
        if (item.failedCandidates.contains(CandidateHasher.computeCandidateHash(firstOption, noHeaders))) {
            throw IOException("download_choice_unavailable")
        }
        // A known delivery kind must match the link's inferred stream type, so an HLS choice
        // cannot silently become a progressive file.
        if (!item.delivery.isBlank() && MediaParser.inferStreamType(firstOption, "") != item.delivery) {
            throw IOException("download_choice_unavailable")
        }
        item.mediaUrl = firstOption
        item.isHls = ChannelCopier.isHlsUrl(firstOption.lowercase())
    }

    fun runDownload(item: DownloadItem) {
        // An already published item is only re-verified and republished. If verification fails,
        // published is reset and the file is downloaded again.
        if (item.published) {
            try {
                verifyFileStatic(item)
                publishDownload(item)
                return
            } catch (_: DownloadException) {
                item.published = false
            }
        }
        val servers = if (item.urls.isEmpty()) listOf(item.sourceUrl) else item.urls
        var lastException: Exception? = null
        // The outer loop restarts per server, resetting the failure count. The inner loop retries
        // the current server until cancel or stop.
        outer@ while (true) {
            var consecutiveFailures = 0
            while (!item.cancelled) {
                if (stopping) {
                    return
                }
                // The method gives up once 13 candidates are blacklisted, or once serverIndex
                // passes the list, rethrowing the last error.
                if (item.failedCandidates.size >= 13) {
                    throw IOException("download_choice_unavailable")
                }
                if (item.serverIndex >= servers.size) {
                    throw lastException ?: RuntimeException("no playable server")
                }
                val currentGeneration = generation.get()
                try {
                    waitForNetwork(item)
                    if (item.cancelled) {
                        return
                    }
                    val serverUrl = servers.getOrNull(item.serverIndex) ?: ""
                    val operation = operations[item.id]
                    if (operation != null) {
                        val routeId = if (item.workId.isBlank()) item.mediaId.toString() else item.workId
                        // Each attempt restarts the diagnostic with the current server URL but
                        // keeps the original session id.
                        operation.begin(
                            DiagnosticEventFactory.create(
                                item.kind,
                                routeId,
                                item.title,
                                if (item.kind == "episode") item.episode else "",
                                if (serverUrl == item.sourceUrl) item.sourceTitle else "",
                                "download_resolve",
                                serverUrl
                            ).copy(operationId = operation.event.operationId)
                        )
                    }
                    if (item.mediaUrl.isBlank()) {
                        resolveSource(item)
                    }
                    operations[item.id]?.report("download_transfer")
                    val name = getSavedName(item).lowercase()
                    // HLS is chosen from the item flag, or from a marker in the name or MIME type,
                    // and the result is kept on the item.
                    val hls = item.isHls || ChannelCopier.isHlsMarker(name, item.mimeType)
                    item.isHls = hls
                    if (hls) {
                        downloadHlsStream(item)
                    } else {
                        downloadSingleFile(item)
                    }
                    return
                } catch (e: Exception) {
                    // A pause waits without counting. A network loss or change waits in the else
                    // branch below.
                    if (item.cancelled || stopping) {
                        return
                    }
                    if (item.paused) {
                        waitForNetwork(item)
                    } else if (e !is NetworkUnavailableException &&
                        generation.get() == currentGeneration &&
                        DownloadUtils.canDownloadOnNetwork(this)
                    ) {
                        // A later "choice unavailable" must not hide an earlier, more useful error.
                        val error = if (e.message != "download_choice_unavailable" || lastException == null) e else lastException
                        lastException = error
                        // Fatal errors and storage failures end the download at once.
                        if (ChannelCopier.isFatal(error) ||
                            setOf("download_storage_unavailable", "download_restart_storage_failed").contains(error.message)
                        ) {
                            throw error
                        }
                        val message = error.message ?: ""
                        // Turns "download_http_404" into 404. Non-numeric suffixes give null.
                        val code = if (message.startsWith("download_http_")) {
                            message.removePrefix("download_http_").toIntOrNull()
                        } else {
                            null
                        }
                        // Permanent HTTP codes and media errors blacklist the current URL and
                        // headers, so the next resolve skips it.
                        if (setOf(400, 401, 403, 404, 405, 410, 451).contains(code) ||
                            setOf(
                                "download_not_media",
                                "download_unsupported_media",
                                "download_invalid_url",
                                "download_redirect_failed",
                                "download_hls_incomplete",
                                "download_protected_media"
                            ).contains(message)
                        ) {
                            val failed = item.failedCandidates
                            val url = item.mediaUrl
                            val headers = item.headers
                            if (!url.isBlank() && failed.size < 13) {
                                failed.add(CandidateHasher.computeCandidateHash(url, headers))
                            }
                        }
                        item.error = DownloadUtils.errorCode(error)
                        if (item.downloadedBytes <= 0L) {
                            item.segmentsDone
                        }
                        // Resolved fields are cleared, so the next attempt resolves again.
                        item.mediaUrl = ""
                        item.mimeType = ""
                        item.headers = emptyMap()
                        mainHandler.post(DownloadServiceTask2(this, 0))
                        // A DownloadException moves to the next server at once. Other errors sleep
                        // 1.2 s on the first failure, and the second consecutive failure advances
                        // serverIndex.
                        if (e is DownloadException) {
                            consecutiveFailures = 2
                        }
                        if (++consecutiveFailures >= 2) {
                            item.serverIndex++
                            continue@outer
                        }
                        try {
                            Thread.sleep(consecutiveFailures * 1200L)
                        } catch (_: InterruptedException) {
                        }
                    } else {
                        waitForNetwork(item)
                    }
                }
            }
            // Reached only when the inner loop ends because the item was cancelled.
            return
        }
    }

    /**
     * The service is start-only, and binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Closes every open connection, as onDestroy does, when the downloads must check the network
     * again (the Wi-Fi-only switch turned on, or the allowed network lost). networkChanged runs
     * first, so the interrupted attempts see a changed network and do not count the failure; their
     * retry loops then wait for a network the setting allows.
     */
    fun cancelAllConnections() {
        networkChanged()
        val open = synchronized(connections) { connections.keys.toList() }
        for (connection in open) {
            connectionGuard.close(connection)
        }
    }
}
