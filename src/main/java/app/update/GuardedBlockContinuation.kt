/*
 * Lets only one HTTP exchange run per session at a time. The call is claimed into the session
 * slot, awaited as a suspending result and passed to the block inside use. Afterwards it is
 * released from the slot and cancelled.
 */
package app.update

import app.data.UpdateSession
import app.net.request.HttpRequest
import okhttp3.Response
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun <T> UpdateSession.withGuardedCall(
    source: HttpRequest,
    block: suspend (Response) -> T,
): T {
    val call = client.newCall(source)
    // If the claim fails while the slot is empty again, it is retried. If the slot is still held,
    // the call fails with update_busy.
    while (!slot.compareAndSet(null, call)) if (slot.get() != null) throw UpdateException("update_busy")
    try {
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(ContinuationCallback(continuation))
        }
        return response.use { block(it) }
    } finally {
        while (!slot.compareAndSet(call, null) && slot.get() === call) {
            // Retry until the slot no longer holds this call.
        }
        // Cancel the call once the block is done or has failed.
        call.cancel()
    }
}
