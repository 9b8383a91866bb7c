/*
 * Fetches points capabilities and then the balance. It emits the balance, or a balance_unavailable
 * error, only if nothing has moved on in the meantime.
 */
package app.reward

import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.fetchPointsCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun pointsRefreshCoroutine(
    requestId: Long,
    model: RewardViewModel,
    expectedGeneration: Long,
    scope: CoroutineScope,
) {
    RemoteRepository.fetchPointsCapabilities()
    val state = RemoteRepository.fetchPointsBalance()
    scope.coroutineContext.ensureActive()
    // The result is dropped if the session changed or a newer generation started, so a stale
    // balance never overwrites the current state.
    if (requestId != model.sessionStart ||
        requestId != SessionStore.sessionGeneration ||
        !model.isCurrent(expectedGeneration)
    ) {
        return
    }
    if (state.ok) {
        model.emitState(points = state)
    } else {
        model.emitState(reason = "balance_unavailable")
    }
}
