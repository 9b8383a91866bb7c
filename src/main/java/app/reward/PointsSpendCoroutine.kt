/*
 * Sends a pending spend to the server and settles the screen from the result, unless the coroutine
 * was cancelled or a newer generation took over.
 */
package app.reward

import app.library.SessionStore
import app.prefs.RegexUtils
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun pointsSpendCoroutine(
    spendId: String,
    spendKind: String,
    model: RewardViewModel,
    generation: Long,
    scope: CoroutineScope,
) {
    val result = RemoteRepository.spendPoints(spendKind, spendId)
    scope.coroutineContext.ensureActive()
    if (!model.isCurrent(generation)) return
    if (result.state.ok) {
        model.emitState(points = result.state)
    }
    // A retryable failure keeps spendId and spendKind so the spend can be retried, and marks it as
    // unconfirmed.
    if (!result.ok && result.retryable) {
        model.emitState(
            phase = RewardState.SPEND_PENDING,
            reason = "spend_unconfirmed",
        )
        return
    }
    // Any other outcome ends the spend: the ids and the saved pending entry are cleared, and the
    // phase returns to IDLE.
    model.spendId = ""
    model.spendKind = ""
    RegexUtils.putString(SessionStore.sp, SessionStore.accountKey("points_spend_pending_v1"), null)
    model.emitState(
        phase = RewardState.IDLE,
        reason = if (result.ok) "" else result.error,
        confirmedSpendKind = if (result.ok) spendKind else "",
    )
}
