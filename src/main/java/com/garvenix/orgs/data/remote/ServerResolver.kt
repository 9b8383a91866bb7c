/*
 * Holds one cached server-order policy keyed by the origin it was fetched from, and uses it to
 * order or pick playback sources. fetchServerOrder is the only writer of the cache. It runs under
 * a mutex and stores a parsed policy only if the origin, config generation and session are
 * unchanged across the network call. getCachedServer is the single read path, so sortSources,
 * reorderSources and selectIndex ignore a policy fetched for an earlier origin. attachObserver
 * ties a background revision check to an action sheet and runs it only while the sheet is showing
 * and the activity is resumed.
 */
package com.garvenix.orgs.data.remote

import activity.ActivityBase
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garvenix.orgs.data.model.Source
import app.ui.dialog.ActionSheetDialog
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.library.SessionStore
import update.UpdateDialogLifecycleHelper

object ServerResolver {

    private val mutex = Mutex()

    /**
     * Pairs a policy with the trailing-slash-trimmed origin it was fetched from, so reads can
     * reject it after the origin changes.
     */
    private data class Snapshot(val origin: String, val policy: ServerInfo)

    @Volatile private var cache: Snapshot? = null

    /** Returns the cached policy only when it was fetched for the current origin. */
    fun getCachedServer(): ServerInfo? {
        val snap = cache ?: return null
        val currentOrigin = ServerConfigManager.getOriginUrl()
            .trimEnd('/')
        // Both sides are compared without trailing slashes, so a stored origin still matches a
        // current origin that differs only by a final '/'.
        return if (snap.origin == currentOrigin) snap.policy else null
    }

    /**
     * Start and stop can be triggered both by the sheet's decor view and by the activity
     * lifecycle, and all teardown goes through stopObserving.
     */
    fun attachObserver(
        requestBanFragment: () -> Unit,
        sheet: ActionSheetDialog,
        activity: ActivityBase
    ) {
        // A sheet without a window registers nothing.
        val decorView = sheet.window?.decorView ?: return

        // Main.immediate runs launched work on the main thread. SupervisorJob keeps one failed
        // request from cancelling the scope, which is cancelled only in stopObserving.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        // Ref boxes share the same mutable flags and strings between these local functions and the
        // RevisionUpdater passed to each launched job.
        val started = BooleanRef()
        val stopped = BooleanRef()

        // Declared lateinit because stopObserving names them before they are assigned; both are
        // assigned before either is registered.
        lateinit var observer: LifecycleObserver
        lateinit var attachment: View.OnAttachStateChangeListener

        var job: Job? = null

        var requestedLabel = ""
        val originUrlSnapshot = ObjectRef<String>()
        originUrlSnapshot.element = ""
        val pathSnapshot = ObjectRef<String>()
        pathSnapshot.element = ""

        val recentStateRef = ObjectRef<String?>()
        // Seeded with the revision of the cached policy, or an empty string when no cached policy
        // applies to the current origin.
        recentStateRef.element = getCachedServer()?.revision ?: ""

        fun startRequest(force: Boolean) {
            // Requests run only between startObserving and stopObserving, and only while the sheet
            // is visible.
            if (!started.element || stopped.element || !sheet.isShowing) return

            val currentJob = job

            // Without force, a request that is still running is left alone.
            if (!force) {
                if (currentJob?.isActive == true) {
                    return
                }
            }

            // With force, a running request is cancelled before the new one starts, so at most one
            // job is live.
            currentJob?.cancel()

            val capturedOrigin = requestedLabel
            // The config generation is read at launch time and handed to RevisionUpdater along
            // with the shared refs.
            val capturedGeneration = ServerConfigManager.getConfigGeneration()

            job = scope.launch(
                block = RevisionUpdater(
                    capturedGeneration,
                    originUrlSnapshot,
                    capturedOrigin,
                    pathSnapshot,
                    started,
                    stopped,
                    sheet,
                    recentStateRef,
                    requestBanFragment,
                    null
                )
            )
        }

        fun stopObserving() {
            // Both onDestroy and a detach can call this, and the flag makes the second call a
            // no-op. Because startObserving also checks it, stopping is permanent.
            if (stopped.element) return

            // The flags are set before teardown, so any callback fired during teardown returns
            // early.
            stopped.element = true
            started.element = false

            UpdateDialogLifecycleHelper.unregister(sheet)

            job?.cancel()
            job = null

            // Cancelling the scope ends any child job still running; the scope is not reused
            // afterwards.
            scope.cancel()

            // Both listeners are removed so that neither the activity nor the view keeps calling
            // into this closure.
            activity.lifecycle.removeObserver(observer)
            decorView.removeOnAttachStateChangeListener(attachment)
        }

        fun startObserving() {
            if (started.element || stopped.element || !sheet.isShowing) return
            // Starting needs all of these: not yet started, not stopped, sheet showing, and
            // activity at least RESUMED. Whichever of onResume or attach comes last triggers the
            // start.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

            started.element = true

            // The helper gets a callback that starts a non-forced request, which leaves any
            // running request alone.
            UpdateDialogLifecycleHelper.register(
                sheet = sheet,
                activity = activity,
                onCheckForUpdate = {
                    startRequest(force = false)
                }
            )

            startRequest(force = false)
        }

        observer = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                startObserving()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                stopObserving()
            }
        }

        attachment = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                startObserving()
            }

            override fun onViewDetachedFromWindow(v: View) {
                stopObserving()
            }
        }

        // Registration happens only after both listener objects exist, because addObserver can
        // deliver onResume right away and that calls startObserving.
        decorView.addOnAttachStateChangeListener(attachment)
        activity.lifecycle.addObserver(observer)

        // Covers a sheet that is already attached while the activity is resumed. The started flag
        // makes this a no-op if addObserver already started observing.
        startObserving()
    }


    /**
     * Fetches the latest server policy from the API. Caches the result.
     * Returns the parsed ServerInfo on success, or the cached one on failure.
     */
    suspend fun resolveServer(): ServerInfo? {
        return fetchServerOrder().policy
    }

    /**
     * Orders the source indices by the cached server policy.
     */
        fun sortSources(sources: List<Source>): List<Int> {
        // The cached policy may be null here, and it is passed to PolicyParser.applyPolicy as is.
        val sourceUrls = sources.map { it.url }
        return PolicyParser.applyPolicy(sourceUrls, getCachedServer())
    }

    /**
     * Returns the source indices in the order they are tried, starting at [initialIdx]
     * clamped to the list. With [preserveOrder] false only that index is returned.
     * When the cached policy applies, the remaining indices follow the policy order;
     * otherwise the list is rotated so that it starts at the clamped index.
     */
    fun reorderSources(sources: List<Source>, initialIdx: Int, preserveOrder: Boolean): List<Int> {
        val sourceUrls = sources.map { it.url }
        val caps = getCachedServer()

        // coerceIn throws on an empty range, so the empty case must return first.
        if (sourceUrls.isEmpty()) return emptyList()

        // Example: with 4 sources, an initialIdx of 6 becomes 3 and an initialIdx of -1 becomes 0.
        val validIdx = initialIdx.coerceIn(sourceUrls.indices)

        if (!preserveOrder) return listOf(validIdx)

        // The policy is used only if it is enabled, valid, and maps at least one source URL to a
        // non-empty domain provider.
        if (caps != null && caps.configured &&
            PolicyParser.validatePolicy(caps) &&
            sourceUrls.any { PolicyParser.resolveDomainProvider(it, caps).isNotEmpty() }
        ) {
            val first = listOf(validIdx)
            // Example: a validIdx of 2 with a policy order of [1,2,0] gives [2,1,0].
            val rest = PolicyParser.applyPolicy(sourceUrls, caps).filter { it != validIdx }
            return first.plus(rest)
        }

        // Example: 4 sources with a validIdx of 1 give [1,2,3,0].
        return sourceUrls.indices.drop(validIdx).plus(sourceUrls.indices.take(validIdx))
    }

    /**
     * Selects the initial source index for player startup. Keeps [initialIdx] when it is
     * in range; otherwise takes the policy's first choice, then [defaultIdx], then 0.
     * Returns -1 when sources is empty.
     */
    fun selectIndex(initialIdx: Int, defaultIdx: Int, sources: List<Source>): Int {
        val sourceUrls = sources.map { it.url }
        val caps = getCachedServer()
        return when {
            sourceUrls.isEmpty() -> -1
            // An in-range initialIdx wins even over a usable policy.
            initialIdx in sourceUrls.indices -> initialIdx
            caps != null && caps.configured &&
                PolicyParser.validatePolicy(caps) &&
                sourceUrls.any { PolicyParser.resolveDomainProvider(it, caps).isNotEmpty() } -> {
                PolicyParser.applyPolicy(sourceUrls, caps).first()
            }
            // Example: 3 sources, an initialIdx of 5 and no usable policy give 1 when defaultIdx
            // is 1, and 0 when defaultIdx is 7.
            defaultIdx in sourceUrls.indices -> defaultIdx
            else -> 0
        }
    }

    /**
     * Returns the freshly parsed policy with the flag true. On any failure or rejection it returns
     * the current cached policy, possibly null, with the flag false.
     */
    suspend fun fetchServerOrder(): ReadResult {
        // Only one policy fetch runs at a time.
        return mutex.withLock {
            // The origin, config generation and session are read before the network call so they
            // can be compared after it.
            val capturedOrigin = ServerConfigManager.getOriginUrl().trimEnd('/')
            val capturedGeneration = ServerConfigManager.getConfigGeneration()
            val capturedSession = SessionStore.sessionGeneration
            try {
                val raw = ApiClient.fetchShared(capturedOrigin + "/api/sd_server_order.php")
                // The response must succeed, stay within the body length limit, and report a final
                // trusted origin equal to the requested origin.
                if (raw.ok && raw.body.length <= 524288 && raw.finalTrustedOrigin == capturedOrigin) {
                    // A changed server configuration or session must not
                    // overwrite the current server order cache.
                    if (capturedGeneration == ServerConfigManager.getConfigGeneration() &&
                        capturedOrigin == ServerConfigManager.getOriginUrl()
                            .trimEnd('/') &&
                        capturedSession == SessionStore.sessionGeneration
                    ) {
                        val parsed = PolicyParser.parsePolicy(raw.body)
                        if (parsed != null) {
                            // The cache key is the trimmed origin, matching the comparison in
                            // getCachedServer.
                            cache = Snapshot(capturedOrigin, parsed)
                            return@withLock ReadResult(parsed, true)
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's coroutine still stops; every other
                // exception falls through to the fallback below.
                throw e
            } catch (e: Exception) {
            }
            // getCachedServer applies the origin check, so a policy from an older origin is never
            // returned here.
            ReadResult(getCachedServer(), false)
        }
    }

    /** The download server sheet's own copy of the servers, taken before its first fill. */
    fun snapshot(servers: List<Source>): ArrayList<Source> = ArrayList(servers)

    /**
     * attachObserver for the download server sheet, whose host is typed as any AppCompatActivity:
     * the observer needs the app's base activity, so another host gets no revision checks.
     */
    fun observe(onRevision: () -> Unit, sheet: ActionSheetDialog, activity: androidx.appcompat.app.AppCompatActivity) {
        if (activity is ActivityBase) attachObserver(onRevision, sheet, activity)
    }
}
