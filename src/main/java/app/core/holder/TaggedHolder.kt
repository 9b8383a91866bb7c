/*
 * Wraps one payload object and acts on it in whichever role an integer kind was chosen for at
 * construction. The roles include audio event callbacks posted to a handler, a byte reader over an
 * InputStream, consent-status maps, update files under the cache directory, measurement session
 * bookkeeping, route selection, track preparation and task-completion listeners. Each constructor
 * sets kind and builds or stores the payload. Each method then casts payload to the type it needs,
 * so calling a method on an instance built for another role throws ClassCastException. There is no
 * ordering between roles, but within the session role checkForeground, updateSession and
 * startSession share the newSession flag in prefs.
 */
package app.core.holder

import adclient.ClientSettings
import admodel.AdResult
import adstats.LoadTracker
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.AtomicFile
import android.util.Log
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.AudioAttributes as Media3AudioAttributes
import androidx.media3.decoder.ffmpeg.b_2
import androidx.work.impl.WorkDatabase
import apicall.ServiceCall
import apiclient.ServiceClient
import com.google.android.gms.common.api.ApiException
import appset.AppSetCallback
import appset.AppSetClient
import appset.AppSetService
import appset.BinderProxy
import appset.ParcelHelper
import appsetapi.AppSetRequest
import appset.client.AdItemBinding
import audio.AnimationRegistry
import audio.ErrorEvent
import audio.PositionEvent
import audio.SkipSilenceEvent
import audio.TrackConfig
import audio.TrackConfigEvent
import audio.UnderrunEvent
import com.google.android.gms.internal.ads.GB
import com.google.android.gms.internal.ads.Gw
import com.google.android.gms.internal.ads.Mv
import com.google.android.gms.internal.ads.Xs
import com.google.android.gms.internal.ads.Y6_2
import com.google.android.gms.internal.ads.oi
import com.google.android.gms.internal.ads.os
import com.google.android.gms.internal.measurement.d2_2
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import app.data.RequestHeaders
import common.StringHelper
import dash.SegmentIndex
import dashmanifest.SegmentUri
import drm.StatusValue
import app.util.AppHelpers
import hls.TrackGroup
import imageheader.ByteReader
import imageheader.EndOfStreamException
import measurement.ConsentSource
import measurement.ConsentStatus
import measurement.Controller
import measurement.MeasurementService
import media.Format
import media.StatusHolder
import mediautil.MediaLog
import overlay.OverlayController
import routing.Route
import routing.RouteController
import routing.RouteDescriptor
import routing.RouteRegistry
import app.panel.InvalidResponseException
import source.FormatList
import source.LoaderCallback
import source.SequencedLoader
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import tasks.TaskSource
import throttle.RateLimiter
import app.jobs.BaseActivity
import app.update.SavedUpdate
import app.update.UpdateFailure
import java.io.File
import java.io.InputStream
import java.util.Arrays
import java.util.Collections
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Shared holder that plays one of several roles; [kind] tells which role the
 * instance was built for and [payload] holds the object that role works on.
 */
class TaggedHolder : os, OnCanceledListener, ServiceCall, Mv, AnimationRegistry, SegmentIndex, LoaderCallback, OnFailureListener, OnSuccessListener<Any?>, Continuation<Any?, Any?>, ByteReader {
    /**
     * Role tag fixed at construction; toString switches on it, and 16 produces the consent digest
     * string.
     */
    @JvmField
    val kind: Int

    /**
     * Untyped and mutable, so every method casts it and depends on the instance having been built
     * by a constructor that stored the matching type.
     */
    @JvmField
    var payload: Any?

    companion object {
        // Volatile, so a write from one thread is seen by reads on other threads without extra
        // locking.
        @JvmField
        @Volatile
        var instance: TaggedHolder? = null

        // Never produces a result: always ends by throwing.
        @JvmStatic
        fun unsupported(helper: AppHelpers): d2_2 {
            RequestHeaders(4)
            HashMap<Any, Any>()
            throw NullPointerException()
        }
    }

    /**
     * Stores payload unchanged; the caller must pick a kind whose methods expect this payload
     * type.
     */
    constructor(kind: Int, payload: Any?) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * The Boolean argument is not stored, so payload starts as null.
     */
    constructor(kind: Int, payload: Boolean) {
        this.kind = kind
        this.payload = null
    }

    constructor(types: Any?, kind: Int, payload: Any?) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * Kind 19, used by checkForeground, updateSession and startSession. requireNonNull makes a
     * null service fail here with NullPointerException instead of at first use.
     */
    constructor(parent: MeasurementService) {
        kind = 19
        Objects.requireNonNull(parent)
        this.payload = parent
    }

    /**
     * Kind 16: copies the entries into a fresh EnumMap, so later putStatus or mapConsentStatus
     * calls do not change the caller's map, and the caller's later changes do not reach this one.
     */
    constructor(source: EnumMap<ConsentSource, ConsentStatus>) {
        kind = 16
        this.payload = EnumMap<ConsentSource, ConsentStatus>(ConsentSource::class.java).apply { putAll(source) }
    }

    /**
     * Kind 8: the array is copied before the check, so later writes to the caller's array cannot
     * change payload. Only exactly 32 bytes pass; any other length, including empty, throws
     * InvalidResponseException.
     */
    constructor(seed: ByteArray) {
        kind = 8
        val bytes = Arrays.copyOf(seed, seed.size)
        if (bytes.size != 32) {
            throw InvalidResponseException()
        }
        this.payload = bytes
    }

    /**
     * Kind 9: the storage root that getApkFile and clearState resolve files against, placed inside
     * the canonical cache directory.
     */
    constructor(context: Application) {
        kind = 9
        // canonicalFile can throw; any exception here is turned into the same UpdateFailure
        // every storage failure uses.
        val root = try {
            File(context.cacheDir.canonicalFile, "internal-update-v1")
        } catch (e: Exception) {
            throw UpdateFailure("storage_unavailable")
        }
        this.payload = root
        // Creates the directory when missing. If the path exists as a plain file, or mkdirs fails,
        // storage is reported unavailable.
        if (!root.isDirectory && !root.mkdirs()) throw UpdateFailure("storage_unavailable")
        // Rejects a root whose canonical form differs from the built path, for example when it is
        // reached through a symbolic link.
        if (root.canonicalFile != root) throw UpdateFailure("storage_unavailable")
    }

    constructor(workDatabase: WorkDatabase) {
        kind = 5
        this.payload = workDatabase
    }

    /**
     * Builds a default payload for the kind: 24 a plain object, 22 a RateLimiter, 16 an empty
     * consent map, 13 a string map, 27 a one-count latch, and any other kind a HashSet read
     * through getItems.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            24 -> this.payload = Any()
            22 -> this.payload = RateLimiter(500L, 3)
            16 -> this.payload = EnumMap<ConsentSource, ConsentStatus>(ConsentSource::class.java)
            13 -> {
                this.payload = HashMap<String, String>()
                HashMap<String, List<String>>()
            }
            // With a count of 1, the first of onCanceled, onSuccess or onFailure opens the latch;
            // later calls do nothing because countDown at zero has no effect.
            27 -> this.payload = CountDownLatch(1)
            else -> this.payload = HashSet<Any>()
        }
    }

    /**
     * Kind 10: of the view references, only the title TextView is kept.
     */
    constructor(root: LinearLayout, title: TextView, list: FocusSafeRecyclerView, icon: ImageView, subtitle: TextView) {
        kind = 10
        this.payload = title
    }

    /**
     * Kind 4: builds platform AudioAttributes from the config's content type, with flags cleared
     * and a fixed usage.
     */
    constructor(config: Media3AudioAttributes) {
        kind = 4
        val attributes = AudioAttributes.Builder()
            .setContentType(config.contentType)
            .setFlags(0)
            .setUsage(1)
        // The helpers are gated separately: on API 28 neither runs, on API 30 only the first does,
        // and from 32 both apply before build.
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 29) attributes.setAllowedCapturePolicy(1)
        if (sdkInt >= 32) attributes.setSpatializationBehavior(0)
        this.payload = attributes.build()
    }

    override fun isEnabled(): Boolean = true

    override fun getPosition(): Long = 0L

    override fun reset(): Unit = Unit

    /**
     * Events go through the dispatcher's handler, so listeners run on that handler's thread. When
     * no handler is set, the event is dropped without error.
     */
    override fun postEvent(value: TrackConfig) {
        val dispatcher = (payload as b_2).Y
        val handler = dispatcher.handler as Handler?
        handler?.post(TrackConfigEvent(dispatcher, value, 1))
    }

    /**
     * Same posting pattern as postEvent; the time and both offsets pass unchanged into an
     * UnderrunEvent.
     */
    override fun notifyAudioPosition(timeInMs: Int, lowOffset: Long, highOffset: Long) {
        val dispatcher = (payload as b_2).Y
        val handler = dispatcher.handler as Handler?
        handler?.post(UnderrunEvent(dispatcher, timeInMs, lowOffset, highOffset, 0))
    }

    override fun getScaledTimeUs(timeUs: Long): Long = 1L

    /**
     * Sends the stored AppSetRequest to the bound service. A callback wrapping the TaskSource is
     * written as a strong binder, the request follows, and then transaction code 1 is issued.
     * Parcel fields are read back in write order, so the callback must precede the request.
     */
    override fun transactCallback(a: Any, b: Any) {
        val client: ServiceClient = a as AppSetClient
        val source = b as TaskSource
        val callback = AppSetCallback(1, source)
        val service: BinderProxy = client.service() as AppSetService
        val request = payload as AppSetRequest
        val data = service.obtainData()
        ParcelHelper.sentinel
        data.writeStrongBinder(callback)
        ParcelHelper.writeParcelable(data, request)
        service.transact(data, 1)
    }

    /**
     * Deletes the APK for the given update, then state.json under the root. A missing APK is
     * accepted; only an existing file that cannot be deleted throws. A null update goes straight
     * to removing the state.
     */
    internal fun clearState(value: SavedUpdate?) {
        if (value != null) {
            val file = getApkFile(value.operation)
            if (file.exists() && !file.delete()) {
                throw UpdateFailure("storage_unavailable")
            }
        }
        // AtomicFile.delete removes the base file and its backup, so no stale copy of the state is
        // left.
        AtomicFile(File(payload as File, "state.json")).delete()
    }

    /**
     * Maps a version to root/version.apk after three checks, each throwing UpdateFailure. The
     * name must be 36 lowercase hex digits or hyphens, must round-trip unchanged through UUID
     * parsing, and the resulting path must already be canonical. For example,
     * 123e4567-e89b-12d3-a456-426614174000 passes; its upper-case form fails the pattern, and 36
     * hyphens fail the parse.
     */
    fun getApkFile(value: String): File {
        val re = Regex("[a-f0-9-]{36}")
        if (!re.matches(value)) {
            throw UpdateFailure("storage_unavailable")
        }
        // Only names that are already a canonical UUID string are accepted.
        val invalid = runCatching { UUID.fromString(value).toString() != value }.getOrDefault(true)
        if (invalid) {
            throw UpdateFailure("storage_unavailable")
        }
        // The absolute path is compared with its canonical form, so a root that resolves
        // elsewhere, such as through a link, is rejected.
        val file = File(payload as File, "${value}.apk").absoluteFile
        if (file.canonicalFile != file) {
            throw UpdateFailure("storage_unavailable")
        }
        return file
    }

    /**
     * Throws NullPointerException when config is null; otherwise the answer is always unsupported.
     */
    fun getStatus(value: StatusHolder): StatusValue {
        Objects.requireNonNull(value.config)
        Objects.requireNonNull(value.config)
        return StatusValue.unsupported
    }

    override fun adjustPosition(a: Long, b: Long): Long = 1L

    /**
     * Locks the set only while wrapping it. The result is a read-only but live view: later changes
     * to the set show through it, and iterating it happens outside the lock.
     */
    fun getItems(): Set<*> {
        synchronized(this.payload as HashSet<*>) {
            return Collections.unmodifiableSet(payload as HashSet<*>)
        }
    }

    /**
     * Failure also releases the latch, so a thread waiting on it wakes whether the work failed or
     * completed.
     */
    override fun onFailure(error: Exception): Unit =
        (payload as CountDownLatch).countDown()

    /**
     * Works on the activity held as payload and reuses one TypedValue for every lookup. The style
     * is applied through StringHelper only when its attribute resolves, and applyTheme then sets
     * the activity theme.
     */
    fun applyThemeAttributes() {
        val typedValue = TypedValue()
        val activity: Context = payload as BaseActivity
        val theme = activity.theme
        theme.resolveAttribute(2130969970, typedValue, true)
        if (theme.resolveAttribute(2130969968, typedValue, true)) {
            StringHelper.applyStyle(activity, typedValue.resourceId)
        }
        theme.resolveAttribute(2130969696, typedValue, true)
        applyTheme(theme, typedValue)
    }

    /**
     * Each call marks one stream as prepared. When the count reaches zero, all streams' groups are
     * joined in stream order. For example, streams with 2 and 3 groups give a 5-entry array:
     * indices 0–1 come from the first stream and 2–4 from the second. The callback is then told
     * the group is prepared.
     */
    fun finalizeTracks() {
        val trackGroup = payload as TrackGroup
        val num = trackGroup.pendingCount - 1
        trackGroup.pendingCount = num
        // Earlier callers stop here while other streams are still pending.
        if (num > 0) return
        var totalLength = 0
        // The first pass sizes the array so the second pass can fill it by index without resizing.
        for (sampleStream in trackGroup.sampleStreams) {
            sampleStream.assertPrepared()
            totalLength += sampleStream.groups.length
        }
        val formats = arrayOfNulls<Format>(totalLength)
        var trackIndex = 0
        for (sampleStream2 in trackGroup.sampleStreams) {
            sampleStream2.assertPrepared()
            val trackCount = sampleStream2.groups.length
            for (i2 in 0 until trackCount) {
                sampleStream2.assertPrepared()
                formats[trackIndex++] = sampleStream2.groups.get(i2)
            }
        }
        // The list is stored before onPrepared so the callback can already read trackGroups.
        trackGroup.trackGroups = FormatList(formats)
        trackGroup.callback.onPrepared(trackGroup)
    }

    /**
     * A descriptor from the pending controller turns the pending route into a new Route, which is
     * selected with 3 as an argument, and the pending fields are then cleared. A descriptor from
     * the selected controller refreshes the selected route's descriptor, when one is given, and
     * its members. Controllers matching neither are ignored.
     */
    fun onTrackSelected(period: RouteController, track: RouteDescriptor?, list: ArrayList<*>) {
        val session = payload as RouteRegistry
        if (period === session.pendingController && track != null) {
            val provider = session.pendingRoute.provider
            val descriptorId = track.descriptorId()
            val selection = Route(provider, descriptorId, session.uniqueRouteId(provider, descriptorId))
            selection.updateDescriptor(track)
            // On this early return, the pending route and controller are left in place.
            if (session.selectedRoute === selection) {
                return
            }
            // The pending fields are passed before they are cleared, because selectRoute receives
            // them as arguments.
            session.selectRoute(session, selection, session.pendingController, 3, session.pendingRoute, list)
            session.pendingRoute = null
            session.pendingController = null
            return
        }
        if (period === session.selectedController) {
            if (track != null) {
                session.updateRoute(session.selectedRoute, track)
            }
            session.selectedRoute.updateMembers(list)
        }
    }

    /**
     * Sets the theme only when the attribute resolves to a non-zero resource id; 0 means no
     * resource, so it is skipped.
     */
    fun applyTheme(theme: Resources.Theme, typedValue: TypedValue) {
        if (theme.resolveAttribute(2130969581, typedValue, true)) {
            val id = typedValue.resourceId
            if (id != 0) {
                (payload as BaseActivity).setTheme(id)
            }
        }
    }

    /**
     * Runs on the worker. If the session has expired by wall-clock time, a new session is marked
     * pending. When the process is currently in the foreground, the session starts at once;
     * otherwise the flag stays set, and a later updateSession starts it.
     */
    fun checkForeground() {
        val service = payload as MeasurementService
        service.checkOnWorker()
        val controller = service.host as Controller
        val prefs = controller.prefs
        Controller.ensurePrefs(prefs)
        val clock = controller.clock
        Objects.requireNonNull(clock)
        if (prefs.isSessionExpired(System.currentTimeMillis())) {
            val currentPrefs = controller.prefs
            Controller.ensurePrefs(currentPrefs)
            currentPrefs.newSession.set(true)
            val activityManager = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(activityManager)
            // 100 is the foreground importance level.
            if (activityManager.importance == 100) {
                val logger = controller.logger
                Controller.ensureLogger(logger)
                logger.debug.log("Detected application was in foreground")
                Objects.requireNonNull(clock)
                startSession(System.currentTimeMillis())
            }
        }
    }

    /**
     * Keeps a non-empty message unless the settings flag reads true. The event code then picks the
     * action: open, click and close notify listeners with an empty map, and 8157 clears the
     * message, the pending request and the active flag without notifying. Codes not listed only
     * affect the message.
     */
    fun onOverlayEvent(event: Xs) {
        val response = payload as OverlayController
        val message = event.b
        if (!TextUtils.isEmpty(message) && !(ClientSettings.instance.flags.read(Y6_2.bb) as Boolean)) {
            response.lastMessage = message
        }
        when (event.a) {
            8152 -> response.notifyListeners("onLMDOverlayOpened", HashMap<String, String>())
            8153 -> response.notifyListeners("onLMDOverlayClicked", HashMap<String, String>())
            8155 -> response.notifyListeners("onLMDOverlayClose", HashMap<String, String>())
            8157 -> {
                response.lastMessage = null
                response.pendingRequest = null
                response.active = false
            }
            // The code is passed as the error string; for example, 8161 gives error=8161.
            8160, 8161, 8162 -> response.notifyListeners("onLMDOverlayFailedToOpen", HashMap<String, String>().apply {
                this["error"] = event.a.toString()
            })
        }
    }

    fun isDebugLoggable(): Boolean {
        val logger = (payload as Controller).logger
        Controller.ensureLogger(logger)
        return Log.isLoggable(logger.tag(), 3)
    }

    /**
     * Records activity at the given time. If the session has expired by then, a new session is
     * marked pending and engagement is reset. Last-active is always updated. A pending session,
     * whether flagged here or earlier by checkForeground, starts at this time.
     */
    fun updateSession(updateSession: Long, updateSession2: Boolean) {
        val service = payload as MeasurementService
        service.checkOnWorker()
        service.checkInitialized()
        val controller = service.host as Controller
        val prefs = controller.prefs
        Controller.ensurePrefs(prefs)
        val expired = prefs.isSessionExpired(updateSession)
        val currentPrefs = controller.prefs
        if (expired) {
            Controller.ensurePrefs(currentPrefs)
            currentPrefs.newSession.set(true)
            controller.engagement().reset()
        }
        Controller.ensurePrefs(currentPrefs)
        // Written before startSession, which writes the same value again if it runs.
        currentPrefs.lastActive.set(updateSession)
        if (currentPrefs.newSession.get()) {
            startSession(updateSession)
        }
    }

    /**
     * Replaces any earlier entry for the source. Both 0 and -20 map to API, and an unlisted code
     * such as 10 stores UNSET rather than leaving the entry absent.
     */
    fun mapConsentStatus(source: ConsentSource, statusCode: Int) {
        val status = when (statusCode) {
            -10 -> ConsentStatus.MANIFEST
            -20 -> ConsentStatus.API
            -30 -> ConsentStatus.TCF
            0 -> ConsentStatus.API
            30 -> ConsentStatus.INITIALIZATION
            else -> ConsentStatus.UNSET
        }
        (payload as EnumMap<ConsentSource, ConsentStatus>)[source] = status
    }

    /**
     * Does nothing when the controller is disabled. Otherwise the session id is the start time in
     * whole seconds, so 12345678 ms gives 12345. The id is stored as the _sid property and in
     * prefs, an _s event carries it, and a stored first referrer adds an _ssr event carrying it as
     * _ffr.
     */
    fun startSession(timeMillis: Long) {
        val service = payload as MeasurementService
        service.checkOnWorker()
        val controller = service.host as Controller
        if (controller.isEnabled()) {
            val prefs = controller.prefs
            Controller.ensurePrefs(prefs)
            prefs.lastActive.set(timeMillis)
            Objects.requireNonNull(controller.clock)
            // Elapsed realtime feeds only the log line; stored times stay in wall-clock
            // milliseconds.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val logger = controller.logger
            Controller.ensureLogger(logger)
            logger.debug.logValue(elapsedRealtime, "Session started, time")
            val sessionId = timeMillis / 1000L
            val events = controller.events
            Controller.ensureEvents(events)
            events.setProperty(timeMillis, sessionId, "auto", "_sid")
            Controller.ensurePrefs(prefs)
            prefs.sessionId.set(sessionId)
            // Clearing the flag here keeps updateSession from starting another session on its next
            // call.
            prefs.newSession.set(false)
            val sessionBundle = Bundle()
            sessionBundle.putLong("_sid", sessionId)
            Controller.ensureEvents(events)
            events.logEvent(timeMillis, sessionBundle, "auto", "_s")
            val referrer = prefs.firstReferrer.get()
            if (!TextUtils.isEmpty(referrer)) {
                val bundle = Bundle()
                bundle.putString("_ffr", referrer)
                Controller.ensureEvents(events)
                events.logEvent(timeMillis, bundle, "auto", "_ssr")
            }
        }
    }

    /**
     * Overwrites any status already recorded for the source; the earlier value returned by put is
     * discarded.
     */
    fun putStatus(source: ConsentSource, status: ConsentStatus): Unit =
        (payload as EnumMap<ConsentSource, ConsentStatus>).put(source, status).let { Unit }

    override fun getTimestamp(a: Long): Long = 0L

    override fun b(m3: Any?): Unit =
        (payload as oi).n1(m3 as AdResult)

    /**
     * ms is a start timestamp, and the recorded value is the wall-clock time elapsed since it; a
     * call 250 ms after the start records 250.
     */
    override fun c(a: Int, ms: Long): Unit =
        (payload as LoadTracker).stats.recordLoad(a, System.currentTimeMillis() - ms)

    override fun getDelay(a: Long, b: Long): Long = 0L

    /**
     * Same handler posting as postEvent; nothing is posted when the handler is null.
     */
    override fun notifySkipSilenceChanged(flag: Boolean) {
        val dispatcher = (payload as b_2).Y
        val handler = dispatcher.handler as Handler?
        handler?.post(SkipSilenceEvent(dispatcher, flag, 0))
    }

    override fun notifyLatency(b: Long) {
        val dispatcher = (payload as b_2).Y
        val handler = dispatcher.handler as Handler?
        handler?.post(PositionEvent(dispatcher, b, 0))
    }

    /**
     * Does not use which loader finished; it asks the callback to continue loading the whole
     * group.
     */
    override fun onSourceDone(obj: SequencedLoader): Unit = run {
        (payload as TrackGroup).callback.onContinueLoading(payload as TrackGroup)
    }

    /**
     * Returns how many of b bytes were consumed. When skip makes no progress, one byte is read to
     * tell a stall from the end: a byte read counts as one, and -1 stops the loop. For example,
     * asking for 10 with 4 bytes left while skip keeps returning 0 reads 4 bytes and returns 4. A
     * negative request returns 0 without touching the stream.
     */
    override fun skipFully(b: Long): Long {
        if (b < 0) return 0L
        var remaining = b
        while (remaining > 0) {
            val skipped = (payload as InputStream).skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
            } else if ((payload as InputStream).read() == -1) {
                break
            } else {
                remaining--
            }
        }
        return b - remaining
    }

    /**
     * InputStream.read gives 0–255, so the result is never negative; -1 at end of stream becomes
     * EndOfStreamException.
     */
    override fun readShort(): Short {
        val result = (payload as InputStream).read()
        if (result == -1) throw EndOfStreamException()
        return result.toShort()
    }

    override fun close(): Unit = Unit

    /**
     * The left call runs first, so the first byte is the high one: bytes 0x01 then 0x02 give 258.
     */
    override fun readUnsignedShort(): Int =
        (readShort().toInt() shl 8) or readShort().toInt()

    /**
     * Posts the same event type as postEvent but with 0 in place of 1.
     */
    override fun notifyOutputFormat(config: TrackConfig) {
        val dispatcher = (payload as b_2).Y
        val handler = dispatcher.handler as Handler?
        handler?.post(TrackConfigEvent(dispatcher, config, 0))
    }

    override fun clampPosition(a: Long, b: Long): Long = b

    override fun markEndOfStream() {
        (payload as b_2).v0 = true
    }

    /**
     * Logs before posting, so the error is recorded even when no handler is set.
     */
    override fun onSinkError(error: Exception) {
        MediaLog.error("DecoderAudioRenderer", "Audio sink error", error)
        val dispatcher = (payload as b_2).Y
        val handler = dispatcher.handler as Handler?
        handler?.post(ErrorEvent(dispatcher, error, 1))
    }

    override fun onCanceled(): Unit =
        (payload as CountDownLatch).countDown()

    override fun getCurrentOffset(a: Long, b: Long): Long = 0L

    /**
     * A successful or canceled task passes through unchanged. For an ApiException, codes 17 and
     * 43001–43003 fall back to the helper's alternate fetch, 15 becomes a timed-out failure, and
     * 43000 becomes an internal-error failure. Any other failure is returned as the original task.
     */
    override fun then(value: Task<Any?>): Any? {
        val appSetIdHelper = payload as RequestHeaders
        if (!value.isSuccessful && !value.isCanceled) {
            val exception = value.exception
            if (exception is ApiException) {
                when (exception.statusCode) {
                    17, 43001, 43002, 43003 -> return (appSetIdHelper.fallback as () -> Any?)()
                    15 -> return Tasks.forException<Any?>(Exception("The operation to get app set ID timed out. Please try again later."))
                    43000 -> return Tasks.forException<Any?>(Exception("Failed to get app set ID due to an internal error. Please try again later."))
                }
            }
        }
        return value
    }

    /**
     * a is the start time, and the elapsed milliseconds since it are recorded; ms is passed
     * through as the first argument, not used as a duration.
     */
    override fun s(a: Long, b: String, ms: Int): Unit =
        (payload as LoadTracker).stats.recordError(ms, System.currentTimeMillis() - a, null, null, b)

    /**
     * Retries short reads until length bytes arrive or the stream ends. End of stream before any
     * byte throws, while a partial read returns its count. A length of 0 skips the loop and
     * returns 0.
     */
    override fun readFully(length: Int, buffer: ByteArray): Int {
        var bytesRead = 0
        var lastRead = 0
        while (bytesRead < length) {
            lastRead = (payload as InputStream).read(buffer, bytesRead, length - bytesRead)
            if (lastRead == -1) break
            bytesRead += lastRead
        }
        if (bytesRead == 0 && lastRead == -1) throw EndOfStreamException()
        return bytesRead
    }

    /**
     * For kind 16, writes the character 1 followed by one status code per ConsentSource in
     * declaration order. Absent entries are written as UNSET, so each source always has its own
     * position. Other kinds use Object's default text.
     */
    override fun toString(): String {
        val str = when (kind) {
            16 -> {
                val sb = StringBuilder("1")
                for (value in ConsentSource.values()) {
                    var status = (payload as EnumMap<ConsentSource, ConsentStatus>)[value]
                    if (status == null) {
                        status = ConsentStatus.UNSET
                    }
                    sb.append(status!!.code)
                }
                sb.toString()
            }
            else -> super.toString()
        }
        return str
    }

    override fun setFlag() {
        (payload as b_2).p0 = true
    }

    override fun onSuccess(value: Any?): Unit =
        (payload as CountDownLatch).countDown()

    override fun getUnsetTimestamp(min: Long, max: Long): Long = Long.MIN_VALUE + 1L

    /**
     * Returns the stored segment URI whatever index is asked for.
     */
    override fun getBuffer(typeTrack: Long): SegmentUri = payload as SegmentUri

    override fun y(error: Throwable) {
        val response: GB = payload as oi
        val message = error.message
        synchronized(response) {
            response.l1(Gw(message, 7))
        }
    }

    override fun release(): Unit = Unit
}
