/*
 * Runs DownloadController as an async job in the given scope and publishes its Deferred in jobRef,
 * so that other code can cancel it. It then returns the job's result, and on exit the slot is
 * emptied unless it already holds something else.
 */
package app.panel

import app.net.request.ResolverMode
import app.base.ResultSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

suspend fun FetchCoroutine(
    scope: CoroutineScope,
    jobRef: AtomicReference<Deferred<*>?>,
    cancelled: AtomicBoolean,
    target: DevicePlaybackTarget?,
    monitor: NetworkMonitor?,
    sourceRef: AtomicReference<ResultSource?>,
    directorySource: DirectorySource?,
    probeRequestsRef: AtomicReference<List<StreamProbeRequest?>>,
    positionRef: Ref.ObjectRef<PlaybackPosition?>,
    textRef: Ref.ObjectRef<String?>,
    modeRef: Ref.ObjectRef<ResolverMode?>,
    label: String,
): l6.r_2 {
    val deferred = scope.async(
        block = DownloadController(target, monitor, cancelled, sourceRef, directorySource, probeRequestsRef, positionRef, textRef, modeRef, label),
    )
    try {
        jobRef.set(deferred)
        // The flag is checked after publishing, so a cancel requested before jobRef held this job
        // still cancels it.
        if (cancelled.get()) {
            deferred.cancel(NetworkChangedCancellationException())
        }
        // await rethrows the job's failure or cancellation, and the finally block still runs.
        return deferred.await()
    } finally {
        // Clear the slot only while it still holds this job
        while (!jobRef.compareAndSet(deferred, null) && jobRef.get() == deferred) {
        }
    }
}
