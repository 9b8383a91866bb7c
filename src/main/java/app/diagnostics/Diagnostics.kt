/*
 * Collects app failures into a bounded on-disk event store and uploads them to the server's
 * diagnostics endpoint, with every event stamped with a hashed identity of the install, user and
 * origin host. init restores earlier events from a file, then installs the crash handler, the
 * lifecycle callbacks and the auth listener. report, reportHttpError and recordEvent build events
 * that carry a screen context, a category and stage, an HTTP status and filtered stack frames.
 * Each event goes into eventStore and is then either written at once by persist or signalled
 * through eventChannel to a background job on scope. uploadDiagnostics sends a batch only while
 * the owner and the https host still match, both before sending and after the reply.
 */
package app.diagnostics

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import kotlinx.coroutines.sync.Mutex
import app.ads.SessionRegistry
import app.auth.AuthSession
import app.capture.ContentScreen
import app.capture.SupportReport
import app.download.HttpStatusException
import app.extractor.ClientFactory
import app.library.SessionStore
import app.ui2.isNetworkAvailable
import com.google.android.gms.internal.measurement.d2_2
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import android.os.Looper
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

internal object Diagnostics {
    /**
     * Upper bound on events in one uploaded batch; uploadDiagnostics rejects a larger batch
     * through require.
     */
    const val MAX_EVENTS = 10

    /**
     * Size cap of 131072 bytes for the persisted event file; a larger primary or backup file is
     * not restored at startup.
     */
    const val MAX_BYTES = 128 * 1024

    /**
     * Set once by init; recordEvent ignores every event while it is still null.
     */
    @Volatile
    var application: GarveNixApp? = null

    /**
     * SupervisorJob keeps one failing child from cancelling the others or the scope, and all work
     * here runs on the IO dispatcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Conflated, so many trySend calls made before a receiver runs collapse into one pending
     * signal, and a send never fails for lack of space.
     */
    val eventChannel = Channel<Unit>(Channel.CONFLATED)

    val eventStore = EventBatchStore()

    /**
     * Monitor for persist, so that serializing the store and writing the file never interleave
     * between threads.
     */
    val lock = Any()

    /**
     * Lets init run its body only for the first caller, even when calls are concurrent.
     */
    val initStarted = AtomicBoolean(false)

    /**
     * Stays null when the directory can't be created or init has not run, and persist then does
     * nothing.
     */
    var eventFile: AtomicFile? = null

    /**
     * Copied into every event that recordEvent builds; it is empty until something assigns it.
     */
    @Volatile
    var buildTag: String = ""

    /**
     * Weak, so this object never keeps a screen alive; mainThreadContext uses it only when it is a
     * ContentScreen.
     */
    @Volatile
    var screenRef: WeakReference<Any> = WeakReference(null)

    /**
     * The last context built on the main thread; volatile because other threads read it in
     * mainThreadContext instead of touching the screen.
     */
    @Volatile
    var lastContext: DiagnosticContext = DiagnosticContext()

    /**
     * Built eagerly from the same eventStore, a new lock, the seconds clock now and
     * persist.
     */
    val persistHook: DiagnosticUploader =
        DiagnosticUploader(
            eventStore,
            Mutex(),
            ::now,
            ::persist
        )

    /**
     * Gates both scheduleUpload and uploadDiagnostics; while it is false, neither starts a job nor
     * sends anything.
     */
    @Volatile
    var started = false

    var reportJob: Job? = null

    var loaded = false

    // True when the frame's method exists in a class loaded by the app itself or by the platform.
    fun compiledFrame(className: String, methodName: String): Boolean =
        runCatching {
            // initialize is false, so looking up a class for a frame never runs its static
            // initializer.
            val type = Class.forName(className, false, Diagnostics::class.java.classLoader)
            // A class from another loader counts only when its name starts with android. or java.;
            // any other foreign class yields false.
            if (type.classLoader !== Diagnostics::class.java.classLoader && !className.startsWith("android.") && !className.startsWith("java.")) {
                false
            } else {
                // A constructor frame matches when the class declares any constructor, and a
                // static initializer never matches. Other names match any declared method of that
                // name, whatever its overload. A missing class throws inside runCatching and gives
                // false.
                when (methodName) {
                    "<init>" -> type.declaredConstructors.isNotEmpty()
                    "<clinit>" -> false
                    else -> type.declaredMethods.any { it.name == methodName }
                }
            }
        }.getOrDefault(false)

    @Volatile
    var uploadJob: Job? = null

    /**
     * Locks on the Diagnostics object, the same monitor that scheduleUpload uses, so two callers
     * can't both see no active job and launch two.
     */
    @Synchronized
    fun ensureUploadJob() {
        // An active job is kept; a finished or cancelled one is replaced by a fresh launch.
        if (uploadJob?.isActive == true) return
        uploadJob =
            scope.launch(
                block = DelayedTask(
                    tag = 2,
                    handler = null
                )
            )
    }

    /**
     * The hex SHA-256 owner key for the current identity, or empty when no owner can be built or
     * hashing fails; reportHttpError compares it with the key its caller passes.
     */
    val currentOwnerKey: String
        get() {
            return runCatching {
                buildOwner()?.let(::ownerKey).orEmpty()
            }.getOrDefault("")
        }

    fun init(app: GarveNixApp) {
        // compareAndSet flips the flag only once, so later calls return without installing the
        // handlers again.
        if (!initStarted.compareAndSet(false, true)) return
        application = app
        runCatching {
            // Kept under the no-backup directory, which Android leaves out of backups. If the
            // directory can't be created, only the restore is skipped, and the handlers below are
            // still installed.
            val directory = File(app.noBackupFilesDir, "app-diagnostics-v1")
            if (!directory.isDirectory && !directory.mkdirs()) {
                return@runCatching
            }
            val file = AtomicFile(File(directory, "events.bin"))
            eventFile = file
            val primary = file.baseFile
            // AtomicFile may read from this backup copy, so its size is checked together with the
            // primary.
            val backup = File(primary.path + ".bak")
            val primaryLarge = primary.exists() && primary.length() > MAX_BYTES
            val backupLarge = backup.exists() && backup.length() > MAX_BYTES
            // Nothing is restored when either file is over the cap or when neither exists.
            if (primaryLarge || backupLarge || (!primary.exists() && !backup.exists())) {
                return@runCatching
            }
            file
                .openRead()
                .use { stream ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    // Reads at most MAX_BYTES + 1 bytes, so growth past the cap is noticed without
                    // reading the whole file. Example: a 131072-byte file fills 32 chunks, then
                    // asks for min(4096, 1) = 1 byte, gets end of stream and is restored; one
                    // extra byte would make the size 131073 and skip the restore.
                    while (output.size() <= MAX_BYTES) {
                        val read =
                            stream.read(
                                chunk,
                                0,
                                min(
                                    chunk.size,
                                    MAX_BYTES +
                                        1 -
                                        output.size()
                                )
                            )
                        if (read < 0) break
                        output.write(chunk, 0, read)
                    }
                    if (output.size() <= MAX_BYTES) {
                        eventStore.restore(
                            now = now(),
                            data = output.toByteArray()
                        )
                    }
                }
        }
        // The current handler is handed to CrashHandler so it stays reachable after being
        // replaced.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Each registration has its own runCatching, so a failure in one leaves the others in
        // place.
        runCatching {
            Thread
                .setDefaultUncaughtExceptionHandler(
                    CrashHandler(
                        previous,
                        CallbackDispatcher(
                            kind = 0,
                            target = this
                        ),
                        ClientFactory(2)
                    )
                )
        }
        runCatching {
            app.registerActivityLifecycleCallbacks(
                ExitReasonCollector(
                    tag = 0,
                    handler = this
                )
            )
        }
        runCatching {
            AuthSession.addListener {
                SwitchTask(
                    caseIndex = 0,
                    payload = this
                ).invoke()
            }
        }
    }

    /**
     * Keeps the current screen context but takes content, apiHost, apiPath and stage from a
     * context built from stage and sourceUrl, then sanitizes the result.
     */
    fun withStage(
        stage: String,
        sourceUrl: String
    ): DiagnosticContext {
        val current = mainThreadContext()
        val created =
            DiagnosticEventFactory
                .create(
                    stage = stage,
                    api = sourceUrl
                )
        return current.copy(
            content = created.content,
            apiHost = created.apiHost,
            apiPath = created.apiPath,
            stage = created.stage
        ).sanitized()
    }

    fun mainThreadContext(): DiagnosticContext {
        // Off the main thread the screen is never read, and the last context built on the main
        // thread is returned, which may be stale.
        if (Looper.myLooper() != Looper.getMainLooper()) return lastContext
        // With no screen registered, an empty context is returned and lastContext is left
        // unchanged.
        val source = screenRef.get() as? ContentScreen ?: return DiagnosticContext()
        return runCatching {
            val item = source.contentItem()
            // Type names are lower-cased with Locale.ROOT, so Movie and MOVIE both become movie.
            // Each English key has alternative spellings beside it that give the same result, and
            // an unknown type gives empty content.
            val type =
                when (item.type.lowercase(Locale.ROOT)) {
                    "series", "serie", "\u0645\u0633\u0644\u0633\u0644" -> {
                        // A series item becomes episode once it names an episode; for example,
                        // type Series with episode 3 gives episode.
                        if (item.episode.isBlank()) "series" else "episode"
                    }

                    "film", "movie", "\u0641\u064a\u0644\u0645" -> {
                        "movie"
                    }

                    "anime", "\u0623\u0646\u0645\u064a" -> {
                        "anime"
                    }

                    "match", "\u0645\u0628\u0627\u0631\u0627\u0629" -> {
                        "match"
                    }

                    "channel",
                    "\u0642\u0646\u0627\u0629 \u0623\u0648 \u0625\u0630\u0627\u0639\u0629",
                    "\u0628\u062b \u0645\u0628\u0627\u0634\u0631" -> {
                        "channel"
                    }

                    else -> {
                        ""
                    }
                }
            DiagnosticEventFactory
                .createForScreen(
                    content = type,
                    label = item.label,
                    intent = item.intent,
                    access = item.access,
                    state = item.state,
                    episode = item.episode
                ).also {
                    // Only a context built without error is cached; if contentItem throws, an
                    // empty context is returned and the cache is kept.
                    lastContext =
                        it
                }
        }.getOrElse {
            DiagnosticContext()
        }
    }

    fun report(
        component: AnalyticsArea,
        code: AnalyticsEvent,
        severity: Severity,
        exception: Throwable? = null,
        httpStatus: Int =
            0,
        forOwnerKey: String? =
            null,
        context: DiagnosticContext =
            DiagnosticContext()
    ) {
        // Coroutine cancellation is never recorded as a failure.
        if (exception is CancellationException) {
            return
        }
        val owner =
            buildOwner()
        // A null forOwnerKey records the event unconditionally, an empty key never records it, and
        // any other key records it only when it equals the current owner's key. Example: a key
        // computed before a user switch no longer matches, so the event is dropped.
        if (forOwnerKey == null || (forOwnerKey.isNotEmpty() && owner?.let(::ownerKey) == forOwnerKey)) {
            recordEvent(
                component = component,
                code = code,
                severity = severity,
                exception = exception,
                httpStatus = httpStatus,
                owner = owner,
                context = context
            )
        }
    }

    fun reportHttpError(
        url: String,
        ownerKey: String,
        exception: IOException? = null,
        httpStatus: Int =
            0
    ) {
        // Drops the report when the caller's owner key is empty or no longer matches the current
        // identity.
        if (ownerKey.isEmpty() || currentOwnerKey != ownerKey) {
            return
        }
        val requestUrl =
            url.toHttpUrlOrNull() ?: return
        val origin =
            ServerConfigManager
                .getOriginUrl()
                .toHttpUrlOrNull() ?: return
        // Only https requests to the configured origin's host and port are reported; plain http,
        // another host or another port returns early.
        if (!requestUrl.isHttps || !origin.isHttps || requestUrl.host != origin.host || requestUrl.port != origin.port) {
            return
        }
        val path =
            requestUrl
                .encodedPath
        // Paths ending in the diagnostics or ad center endpoints are excluded, so failed
        // diagnostics uploads don't produce further events.
        if (!path.startsWith(
                prefix =
                    "/"
            ) || path.endsWith(
                suffix =
                    "/app_diagnostics.php"
            ) || path.endsWith(
                suffix =
                    "/ad_center_api.php"
            )
        ) {
            return
        }
        // Checks run in order and the first hit wins: a path with both /football/ and /channel
        // gives matches, and /home/search/ gives home. Paths that match nothing become service.
        val area =
            when {
                path.contains(
                    other =
                        "/football/"
                ) -> {
                    "matches"
                }

                path.contains(
                    other =
                        "/channel"
                ) || path.contains(
                    other =
                        "/tv/"
                ) -> {
                    "channels"
                }

                path.contains(
                    other =
                        "/episode"
                ) || path.contains(
                    other =
                        "/season"
                ) -> {
                    "episodes"
                }

                path.contains(
                    other =
                        "/home/"
                ) || path.contains(
                    other =
                        "/first/"
                ) -> {
                    "home"
                }

                path.contains(
                    other =
                        "/search/"
                ) -> {
                    "search"
                }

                else -> {
                    "service"
                }
            }
        // api is given the origin rather than the request URL, so the full request path never
        // enters the context; only the derived area label does.
        val context =
            DiagnosticEventFactory
                .create(
                    content =
                        "section",
                    label =
                        area,
                    state =
                        "primary",
                    stage =
                        "request",
                    api =
                        origin.toString()
                )
        when {
            // 5xx statuses become errors; a nonzero status outside 500..599, such as 404, falls
            // through and nothing is reported.
            httpStatus in 500..599 -> {
                report(
                    component =
                        AnalyticsArea.NETWORK,
                    code =
                        AnalyticsEvent.HTTP_SERVER,
                    severity =
                        Severity.ERROR,
                    httpStatus =
                        httpStatus,
                    forOwnerKey =
                        ownerKey,
                    context =
                        context
                )
            }

            // Transport failures without a status are warnings. SSLException and the two socket
            // exceptions are IOException subclasses, so they are checked before the NETWORK_IO
            // fallback.
            httpStatus == 0 && exception is IOException -> {
                val code =
                    when (exception) {
                        is SocketTimeoutException -> AnalyticsEvent.NETWORK_TIMEOUT
                        is UnknownHostException -> AnalyticsEvent.NETWORK_DNS
                        is SSLException -> AnalyticsEvent.NETWORK_TLS
                        else -> AnalyticsEvent.NETWORK_IO
                    }
                report(
                    component =
                        AnalyticsArea.NETWORK,
                    code =
                        code,
                    severity =
                        Severity.WARNING,
                    exception =
                        exception,
                    forOwnerKey =
                        ownerKey,
                    context =
                        context
                )
            }
        }
    }

    fun recordEvent(
        component: AnalyticsArea,
        code: AnalyticsEvent,
        severity: Severity,
        exception: Throwable?,
        httpStatus: Int =
            0,
        recordedVia: Boolean =
            false,
        occurredAt: Long =
            now(),
        owner: DiagnosticBinding? =
            buildOwner(),
        context: DiagnosticContext =
            DiagnosticContext()
    ) {
        // Nothing is recorded before init has stored the application.
        if (application == null) {
            return
        }
        runCatching {
            // An all-default context means the caller gave none, so the screen context is used in
            // its place.
            val operationContext =
                if (context ==
                    DiagnosticContext()
                ) {
                    mainThreadContext()
                } else {
                    context
                }
            val category =
                when (component) {
                    AnalyticsArea.STARTUP -> {
                        "startup"
                    }

                    AnalyticsArea.NETWORK -> {
                        "request"
                    }

                    AnalyticsArea.PLAYBACK -> {
                        // A playback failure counts as decode only for a PlaybackException whose errorCode lies in
                        // 4000..4999; every other playback failure is prepare.
                        if (exception is PlaybackException && exception.errorCode in 4000..4999) "decode" else "prepare"
                    }

                    AnalyticsArea.DOWNLOAD -> {
                        if (code == AnalyticsEvent.DOWNLOAD_EXPORT) "export_publish" else "download_transfer"
                    }

                    AnalyticsArea.SERVICE -> {
                        "resolve"
                    }

                    AnalyticsArea.AUTH -> {
                        "session_recovery"
                    }

                    else -> {
                        "render"
                    }
                }
            val app =
                application
            val network =
                if (app != null) {
                    // A connectivity check that throws gives unknown instead of losing the event.
                    runCatching {
                        if (isNetworkAvailable(app)) "online" else "offline"
                    }.getOrDefault("unknown")
                } else {
                    "unknown"
                }
            // For export failures the exception message selects a finer stage; for example,
            // download_no_space gives export_prepare, and an unlisted or null message gives
            // export_publish.
            val exportStage =
                if (code == AnalyticsEvent.DOWNLOAD_EXPORT) {
                    when (exception?.message) {
                        "download_gallery_timestamps_unsupported" -> "export_mux"
                        "download_gallery_hls_unsupported" -> "export_mux"
                        "download_no_space" -> "export_prepare"
                        "download_gallery_write_failed" -> "export_write"
                        "download_gallery_storage_unavailable" -> "export_write"
                        "download_gallery_no_space" -> "export_prepare"
                        "download_gallery_video_unsupported" -> "export_mux"
                        else -> "export_publish"
                    }
                } else {
                    ""
                }
            // The stage comes first from the export stage; a decode event always gets decode;
            // otherwise the context's stage is used, or the category when that is empty. Example:
            // a STARTUP event with no context stage gets startup.
            val stage =
                if (exportStage.isNotEmpty()) {
                    exportStage
                } else if (component != AnalyticsArea.PLAYBACK || category != "decode") {
                    operationContext.stage.ifEmpty { category }
                } else {
                    category
                }
            val eventContext =
                operationContext.copy(
                    stage = stage,
                    network = network
                ).sanitized()
            var status =
                httpStatus
            if (status == 0) {
                // Take the status from the innermost carrier within the first 16 causes.
                var current: Throwable? = exception
                repeat(16) {
                    if (current is HttpDataSource.InvalidResponseCodeException) {
                        status = (current as HttpDataSource.InvalidResponseCodeException).responseCode
                    }
                    if (current is HttpStatusException) {
                        status = (current as HttpStatusException).statusCode
                    }
                    val cause = current?.cause
                    // The walk stops at a null cause or at a throwable that is its own cause;
                    // longer cycles end at the 16-step limit.
                    current = if (cause != null && cause !== current) cause else null
                }
            }
            // Warnings go to SupportReport only from the network area or for the three account
            // session codes, while every other severity always goes. For example, a DOWNLOAD
            // warning stays out, but a DOWNLOAD error goes in.
            if (severity != Severity.WARNING || component == AnalyticsArea.NETWORK ||
                listOf(
                    AnalyticsEvent.ACCOUNT_SESSION_DENIED,
                    AnalyticsEvent.ACCOUNT_SESSION_TEMPORARY,
                    AnalyticsEvent.ACCOUNT_SESSION_VAULT
                ).contains(code)
            ) {
                SupportReport.recordError(
                    code.key,
                    status,
                    exception?.javaClass?.name.orEmpty(),
                    exception
                )
            }
            // compiledFrame is the filter handed to stackFrames; if frame extraction throws, the
            // event keeps an empty frame list.
            val frames =
                runCatching {
                    ReportValidator.stackFrames(exception, ::compiledFrame)
                }.getOrDefault(emptyList())
            val eventId =
                UUID.randomUUID().toString()
            val exceptionType =
                exception?.let {
                    ReportValidator.limit(180, it.javaClass.name)
                }.orEmpty()
            // A status outside 0..599, such as 600 or -1, is stored as 0. ownerContext is
            // same_owner only when an owner exists, and uploadDiagnostics relies on that tag to
            // check the hashes. frames and frameLines come from the same list, so their indexes
            // line up.
            val event =
                DiagnosticEvent(
                    eventId,
                    occurredAt,
                    component.key,
                    code.key,
                    severity.key,
                    exceptionType,
                    frames.map { it.name },
                    buildTag,
                    status.takeIf { it in 0 until 600 } ?: 0,
                    1,
                    if (owner == null) "unknown" else "same_owner",
                    owner?.owner.orEmpty(),
                    owner?.source.orEmpty(),
                    ErrorSummarizer.summarize(exception),
                    161,
                    eventContext,
                    frames.map { it.line }
                )
            // The store receives the current time in seconds, which can differ from occurredAt
            // when the caller passed an earlier time.
            eventStore.addEntry(event, now())
            // When recordedVia is true, the store is written to disk on the calling thread;
            // otherwise the upload job is started if needed and woken through the channel.
            if (recordedVia) {
                persist()
            } else {
                ensureUploadJob()
                eventChannel.trySend(Unit)
            }
        }
    }

    fun persist() {
        synchronized(lock) {
            // Without a file from init there is nothing to write.
            val file =
                eventFile
                    ?: return
            var output:
                FileOutputStream? =
                null
            try {
                // Serializing before startWrite means a serialization failure never opens a
                // partial write.
                val encoded =
                    eventStore.serialize()
                output =
                    file.startWrite()
                output.write(
                    encoded
                )
                file.finishWrite(
                    output
                )
            } catch (t: Throwable) {
                // failWrite discards the unfinished write so the previous file content remains;
                // any error is swallowed.
                if (output != null) {
                    runCatching {
                        file.failWrite(
                            output
                        )
                    }
                }
            }
        }
    }

    // Uploads only to an endpoint on the same https host and port as the configured origin.
    suspend fun uploadDiagnostics(
        batch: DiagnosticBatch,
        owner: DiagnosticBinding
    ): Boolean {
        // No owner, for example because the origin is not https, means nothing is sent.
        val currentOwner =
            buildOwner()
                ?: return false
        // The batch must belong to the owner of this moment; after a user or host change, the call
        // returns false without sending.
        if (!started || !SessionRegistry.hasSession() || currentOwner != owner) {
            return false
        }
        // Events tagged same_owner must carry the current user and host hashes, while events
        // tagged unknown pass this check.
        val hasForeignOwner =
            batch.events.any {
                it.ownerContext == "same_owner" &&
                    !(it.ownerTag == currentOwner.owner && it.sourceTag == currentOwner.source)
            }
        if (hasForeignOwner) {
            return false
        }
        // Example: an ad center URL ending in /x/ad_center_api.php gives /x/app_diagnostics.php;
        // without that suffix, the file name is simply appended.
        val endpointUrl =
            SessionRegistry
                .registryEndpoint()
                .removeSuffix("ad_center_api.php") + "app_diagnostics.php"
        val api =
            ServerConfigManager
                .getOriginUrl()
                .toHttpUrlOrNull()
                ?: return false
        val endpoint =
            endpointUrl.toHttpUrlOrNull()
                ?: return false
        // The endpoint must use https on the same host and port as the configured origin.
        if (!api.isHttps || !endpoint.isHttps || api.host != endpoint.host || api.port != endpoint.port) {
            return false
        }
        // Unlike the checks above, these require calls throw IllegalArgumentException, and nothing
        // here catches it. They throw for a bad id, for more than MAX_EVENTS events, for invalid
        // loss data, or for a batch with neither events nor loss.
        require(
            ReportValidator.isUuid(batch.id)
        )
        require(
            batch.events.size in 0..MAX_EVENTS && batch.loss.isValid() && (batch.events.isNotEmpty() || !batch.loss.isEmpty)
        )
        val events =
            batch
                .events.map { event ->
                    require(
                        ReportValidator.isValid(event)
                    )
                    // Optional fields (error_detail, recorded_version_code, operation_context and
                    // frame_lines) are added only when they carry data, so an event with a default
                    // context sends no operation_context.
                    buildMap<String, Any?> {
                        put(
                            "event_id",
                            event.eventId
                        )
                        put(
                            "occurred_at",
                            event.occurredAt
                        )
                        put(
                            "component",
                            event.component
                        )
                        put(
                            "code",
                            event.code
                        )
                        put(
                            "severity",
                            event.severity
                        )
                        put(
                            "exception_type",
                            event.exceptionType
                        )
                        put(
                            "frames",
                            event.frames
                        )
                        put(
                            "screen",
                            event.screen
                        )
                        put(
                            "http_status",
                            event.httpStatus
                        )
                        put(
                            "count",
                            event.count
                        )
                        put(
                            "owner_context",
                            event.ownerContext
                        )
                        if (event.detail.message.isNotEmpty() || event.detail.causes.isNotEmpty()) {
                            put(
                                "error_detail",
                                mapOf(
                                    "message" to event.detail.message,
                                    "causes" to event.detail.causes.map { cause ->
                                        buildMap<String, Any?> {
                                            put(
                                                "exception_type",
                                                cause.exceptionType
                                            )
                                            put(
                                                "message",
                                                cause.message
                                            )
                                        }
                                    }
                                )
                            )
                        }
                        // recordedVersionCode is converted with toInt before it is sent.
                        event.recordedBuild?.let {
                            put(
                                "recorded_version_code",
                                it.toInt()
                            )
                        }
                        if (event.context != DiagnosticContext()) {
                            put(
                                "operation_context",
                                event.context
                                    .toNonEmptyMap()
                            )
                        }
                        if (event.frameLines.isNotEmpty()) {
                            put(
                                "frame_lines",
                                event.frameLines
                            )
                        }
                    }
                }
        val payload =
            JSONObject(
                buildMap<String, Any?> {
                    put(
                        "action",
                        "device_diagnostics"
                    )
                    put(
                        "contract",
                        1
                    )
                    put(
                        "batch_id",
                        batch.id
                    )
                    put(
                        "events",
                        events
                    )
                    // queue_loss is sent only when the batch records a loss; a batch with only a
                    // loss has an empty events list.
                    if (!batch.loss.isEmpty) {
                        put(
                            "queue_loss",
                            batch.loss.toMap()
                        )
                    }
                }
            )
        val response =
            try {
                ApiClient.postJson(
                    endpoint.toString(),
                    payload,
                    false,
                    ownerKey(
                        owner
                    )
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other request failure just
                // returns false.
                throw e
            } catch (e: Exception) {
                return false
            }
        return try {
            // The owner is checked again after the network call, because the user or host can
            // change while the call runs.
            if (buildOwner() != currentOwner) {
                return false
            }
            // The endpoint reduced to scheme, host and port, with no path, query, fragment or
            // trailing slash. A response whose final origin differs, such as after a redirect to
            // another host, gives false.
            val trustedOrigin =
                endpoint.newBuilder().encodedPath("/").query(null).fragment(null).build().toString().removeSuffix("/")
            if (response.ok && response.finalTrustedOrigin == trustedOrigin) {
                val body = JSONObject(response.body)
                // The result is whatever d2_2.a returns for the reply's fields and the number of
                // events sent; a body that isn't JSON throws and gives false.
                d2_2.a(
                    body.opt("success"),
                    body.opt("contract"),
                    body.opt("accepted"),
                    body.opt("duplicate"),
                    body.opt("server_time"),
                    batch.events.size
                )
            } else {
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The session epoch is not part of the key, so the key stays the same across epochs while
     * install, user and host are unchanged.
     */
    fun ownerKey(owner: DiagnosticBinding): String =
        sha256Hex(
            value =
                "${owner.live}|${owner.owner}|${owner.source}"
        )

    fun buildOwner(): DiagnosticBinding? {
        return runCatching {
            // This return null leaves buildOwner directly, because the runCatching lambda is
            // inline.
            val baseUrl = ServerConfigManager.getOriginUrl().toHttpUrlOrNull() ?: return null
            // A URL without https, or with embedded credentials, gives no owner.
            if (!baseUrl.isHttps || baseUrl.username.isNotEmpty() || baseUrl.password.isNotEmpty()) return null
            // Only scheme, host and port feed hostHash, so different paths on one host produce the
            // same hash.
            val origin = baseUrl.newBuilder().encodedPath("/").query(null).fragment(null).build().toString()
            // A blank or missing user id is hashed as guest, so every signed-out session on one
            // install shares a userHash.
            val userId = SessionStore.sp.getString("user_id", "").orEmpty().ifBlank { "guest" }
            val userHash = sha256Hex("com.garvenix.orgss|$userId")
            val hostHash = sha256Hex(origin)
            // The binding holds the user hash, the host hash, the epoch and the install hash;
            // ownerKey reads all but the epoch.
            DiagnosticBinding(
                owner = userHash,
                source = hostHash,
                generation = SessionStore.sessionGeneration,
                live = SessionRegistry.installHash()
            )
        }.getOrNull()
    }

    /**
     * Yields 64 lowercase hex characters; %02x formats a negative Byte as its unsigned value, so
     * -1 becomes ff.
     */
    fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(
                separator = "",
                transform = { "%02x".format(it) }
            )

    /**
     * Seconds since the epoch, used for occurredAt, for the store timestamps and for restore.
     */
    fun now(): Long = System.currentTimeMillis() / 1000L

    /** The session epoch (the owner's generation) a TrackedOperation was built under. */
    fun ownerEpoch(): Any? = SessionStore.sessionGeneration

    /** The report loop that ensureUploadJob starts half a second late (see delayedTask). */
    suspend fun runDelayed() = ExitReasonCollector.run()

    @Synchronized
    fun scheduleUpload() {
        // Does nothing while an upload job is running or before started is set.
        if (uploadJob?.isActive == true || !started) return
        uploadJob =
            scope.launch(
                block = DelayedTask(
                    tag = 2,
                    handler = null
                )
            )
    }

    /** Waits for the running upload, if any, to finish; waitForTimeout bounds the wait. */
    suspend fun awaitIdle(): Boolean {
        uploadJob?.join()
        return true
    }
}
