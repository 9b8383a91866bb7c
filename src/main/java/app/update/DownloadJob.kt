/*
 * Wraps a download body so that one job runs at a time. The previous job is cancelled and awaited
 * first, and the body runs on IO. Any non-cancellation failure becomes an ERROR state for the
 * current generation.
 */
package app.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Cancels and awaits the previous job, then runs [body] for [id] on the IO dispatcher.
 * A failure is published as an error state only while [id] is still the current job.
 */
internal fun downloadJob(
    previous: Job?,
    viewModel: UpdateViewModel,
    id: Long,
    body: suspend (Long) -> Unit,
): suspend CoroutineScope.() -> Unit = job@{
    previous?.cancelAndJoin()
    try {
        withContext(Dispatchers.IO, delayedAction(id, body))
    } catch (exception: CancellationException) {
        // A cancelled job ends without publishing.
    } catch (exception: Exception) {
        val counter = viewModel.generationCounter
        // The generation is read under the counter's lock; if a newer job has started, this
        // failure is stale and nothing is published.
        val isCurrent = synchronized(counter) { id == counter.generation }
        if (!isCurrent) return@job
        val failure = exception as? UpdateFailure
        // Exceptions that are not UpdateFailure map to download_unavailable.
        var failureCode = failure?.code ?: "download_unavailable"
        if (failure?.code == "file_verification_failed") {
            // A failed verification drops the saved session and its files.
            val saved = viewModel.pendingSession
            val removal = runCatching { withContext(Dispatchers.IO, pendingRemover(viewModel, saved)) }
            if (removal.isFailure) {
                failureCode = "storage_unavailable"
            }
        }
        val current = viewModel.stateFlow.value
        // The copy keeps the last bytes, total and version but zeroes installTicket.
        viewModel.publishIfCurrent(id, current.copy(phase = UpdatePhase.ERROR, reason = failureCode, readyToken = 0))
    }
}
