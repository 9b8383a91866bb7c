/*
 * Lets only one HTTP exchange run per session at a time. The call is claimed into the session
 * slot, awaited as a suspending result and passed to the block inside use. Afterwards it is
 * released from the slot and cancelled.
 */
package app.update

import app.data.UpdateSession
import okhttp3.Request
import okhttp3.Response
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun <T> UpdateSession.withGuardedCall(
    source: Request,
    block: suspend (Response) -> T,
): T {
    val call = client.newCall(source)
    // If the claim fails while the slot is empty again, it is retried. If the slot is still held,
    // the call fails with update_busy.
    while (!slot.compareAndSet(null, call)) if (slot.get() != null) throw UpdateException("update_busy")
    try {
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            @Suppress("UNCHECKED_CAST")
            call.enqueue(ContinuationCallback(continuation as CancellableContinuation<Any?>))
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
