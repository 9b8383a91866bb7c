/*
 * Records the last unseen crash, native crash or ANR once, then loops while started, waiting for
 * queued diagnostics to flush. It shares Diagnostics state: the loaded and started flags,
 * eventStore, eventChannel and persistHook. Each pass first awaits persistHook.awaitSync, then
 * waits on eventChannel.awaitFlush, bounded by a retry delay when events are pending.
 */
package app.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import app.base.CoroutineUtils
import app.diagnostics.Diagnostics.application
import app.diagnostics.Diagnostics.eventChannel
import app.diagnostics.Diagnostics.eventStore
import app.diagnostics.Diagnostics.loaded
import app.diagnostics.Diagnostics.now
import app.diagnostics.Diagnostics.persist
import app.diagnostics.Diagnostics.persistHook
import app.diagnostics.Diagnostics.started
import com.google.android.gms.internal.measurement.I1_2
import java.util.UUID
import kotlin.math.max

internal object ExitReasonCollector {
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
            if (eventStore.count == 0) eventChannel.awaitFlush()
            else {
                val nowSeconds = now()
                // Waits at least a minute: a next attempt 30 s away gives 60000 ms, and one 120 s
                // away gives 120000 ms.
                val waitMs = maxOf(60_000L, eventStore.timeUntilNextAttempt(nowSeconds) * 1000L)
                CoroutineUtils.runWithTimeout(waitMs) { FlushWaitContinuation.run() }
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
            val latest = ProcessExitHistory.historicalExitReasons(activityManager, application.packageName).firstOrNull() ?: return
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
            // Only ANRs carry trace frames, parsed by I1_2.k; a missing or unreadable trace yields
            // an empty list before filtering.
            val frames = (if (eventType == CacheEntry.EXIT_ANR) runCatching { latest.getTraceInputStream()?.use { I1_2.k(it) } }.getOrNull() else null)
                .orEmpty()
                .let { ReportValidator.filterFrames(it, Diagnostics::compiledFrame) }
            if (eventType != null) {
                eventStore.addEntry(
                    DiagnosticEvent(
                        eventId = UUID.randomUUID().toString(),
                        timestamp = timestamp,
                        eventClass = "runtime",
                        eventType = eventType.label,
                        severity = "error",
                        message = "",
                        symbols = frames.map { it.name },
                        architecture = "",
                        sessionAdEvents = 0,
                        occurrences = 1,
                        versionCode = "unknown",
                        versionName = "",
                        detailHash = "",
                        detail = DiagnosticDetail(),
                        appState = if (latest.timestamp >= packageInfo.lastUpdateTime) 161 else 0,
                        versionInfo = DiagnosticEventFactory.create(
                            detailHash = "startup",
                            eventClass = "android_exit",
                            severity = "startup",
                        ),
                        offsets = frames.map { it.line },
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
