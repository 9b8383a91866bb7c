/*
 * The timeout job JobStarter launches when a stream is rate limited (CallbackAdapter kind 2): it
 * ticks once a second until the controller's retry time (leaseExpiryMs) has passed, then, while
 * the controller is not released and requestId is still its generation, lets maybeRetry reload
 * or fail the stream.
 */
package app.playback

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ProgressTickCoroutine(
    private val controller: StreamController,
    private val requestId: Long,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (controller.remainingRetryMillis() > 0L) {
            delay(minOf(controller.remainingRetryMillis(), 1_000L))
        }
        if (!controller.released && requestId == controller.generation) controller.maybeRetry()
    }
}
