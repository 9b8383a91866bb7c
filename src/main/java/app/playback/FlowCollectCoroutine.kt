/*
 * The coroutine a StreamController starts when it is made: it follows the device session's hash
 * (SessionRegistry.sessionHash) for the controller's whole life, and ResultDispatcher kind 3 retries
 * a load whose pendingTag was taken under another session.
 */
package app.playback

import app.account.ResultDispatcher
import app.ads.SessionRegistry
import kotlinx.coroutines.CoroutineScope

class FlowCollectCoroutine(
    private val controller: StreamController,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SessionRegistry.sessionHash.collect(ResultDispatcher(3, controller))
    }
}
