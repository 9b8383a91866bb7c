/*
 * Records the last unseen crash, native crash or ANR once, then loops while started, waiting for
 * queued diagnostics to flush. It shares Diagnostics state: the loaded and started flags,
 * eventStore, eventChannel and persistHook. Each pass first awaits persistHook.awaitSync, then
 * waits on eventChannel.receive, bounded by a retry delay when events are pending. An instance
 * (tag 0) is the lifecycle callback that hands Diagnostics the resumed screen.
 */
package app.diagnostics

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Bundle
import app.diagnostics.Diagnostics.application
import app.diagnostics.Diagnostics.eventChannel
import app.diagnostics.Diagnostics.eventStore
import app.diagnostics.Diagnostics.loaded
import app.diagnostics.Diagnostics.now
import app.diagnostics.Diagnostics.persist
import app.diagnostics.Diagnostics.persistHook
import app.diagnostics.Diagnostics.started
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.withTimeoutOrNull

internal class ExitReasonCollector(private val tag: Int, private val handler: Diagnostics) : Application.ActivityLifecycleCallbacks {
    // Tag 0, registered by Diagnostics.init: the resumed screen is the one mainThreadContext reads.
    override fun onActivityResumed(activity: Activity) {
        if (tag == 0) handler.screenRef = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

companion object {
    suspend fun run() {
        // The loaded flag makes exit-history collection happen only on the first run call that
        // sees it false.
        if (!loaded) {
            loaded = true
            if (Build.VERSION.SDK_INT >= 30) collectExitReasons()
        }
        if (!started) return
        persistHook.awaitSync()
        while (true) {
            if (eventStore.count == 0) eventChannel.receive()
            else {
                val nowSeconds = now()
                // Waits at most a minute: a next attempt 30 s away gives 30000 ms, and one 120 s
                // away gives 60000 ms; one still due (nothing could be sent) waits the minute.
                val waitMs = minOf(60_000L, eventStore.timeUntilNextAttempt(nowSeconds) * 1000L).takeIf { it > 0 } ?: 60_000L
                withTimeoutOrNull(waitMs) { FlushWaitContinuation.run() }
            }
            // Rechecked after every wait, so clearing started ends the loop.
            if (!started) break
            persistHook.awaitSync()
        }
    }

    // Records the most recent process exit (crash, native crash or ANR) not yet seen, if it is at most a week old.
    private fun collectExitReasons() {
        // Any exception, including from getPackageInfo or the trace read, is swallowed; the
        // returns inside leave collectExitReasons.
        runCatching {
            val application = application ?: return
            val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            val latest = activityManager.getHistoricalProcessExitReasons(application.packageName, 0, 1).firstOrNull() ?: return
            // Exit timestamps are in milliseconds; the store compares seconds.
            val timestamp = latest.timestamp / 1000L
            // lastModified acts as a watermark, so an exit already handled is not recorded twice.
            if (timestamp <= eventStore.lastModified) return
            val age = now() - timestamp
            // Accepts ages from 0 through 604800 seconds inclusive; a timestamp in the future
            // gives a negative age and is dropped.
            if (age !in 0..<7 * 24 * 3600L + 1) return
            val eventType = when (latest.reason) {
                ApplicationExitInfo.REASON_CRASH_NATIVE -> CacheEntry.EXIT_NATIVE
                ApplicationExitInfo.REASON_CRASH -> CacheEntry.EXIT_CRASH
                ApplicationExitInfo.REASON_ANR -> CacheEntry.EXIT_ANR
                else -> null
            }
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            // Only ANRs carry trace frames, parsed by ReportValidator.traceFrames; a missing or unreadable trace yields
            // an empty list before filtering.
            val frames = (if (eventType == CacheEntry.EXIT_ANR) runCatching { latest.getTraceInputStream()?.use { ReportValidator.traceFrames(it) } }.getOrNull() else null)
                .orEmpty()
                .let { ReportValidator.filterFrames(it, Diagnostics::compiledFrame) }
            if (eventType != null) {
                eventStore.addEntry(
                    DiagnosticEvent(
                        eventId = UUID.randomUUID().toString(),
                        occurredAt = timestamp,
                        component = "runtime",
                        code = eventType.label,
                        severity = "error",
                        exceptionType = "",
                        frames = frames.map { it.name },
                        screen = "",
                        httpStatus = 0,
                        count = 1,
                        ownerContext = "unknown",
                        ownerTag = "",
                        sourceTag = "",
                        detail = DiagnosticDetail(),
                        recordedBuild = if (latest.timestamp >= packageInfo.lastUpdateTime) 161 else 0,
                        context = DiagnosticEventFactory.create(
                            kind = "startup",
                            source = "android_exit",
                            stage = "startup",
                        ),
                        frameLines = frames.map { it.line },
                    ),
                    now(),
                )
            }
            // The watermark advances even for reasons outside the three types, so those exits are
            // skipped next time too.
            synchronized(eventStore) { eventStore.lastModified = max(eventStore.lastModified, timestamp) }
            persist()
        }
    }
}
}
