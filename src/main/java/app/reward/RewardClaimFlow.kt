/*
 * Runs one attempt to claim a rewarded-ad points token: it checks earning eligibility, loads the
 * balance and provider capabilities, makes sure a request id is persisted, requests the token,
 * stores it as the pending reward and then shows the ad. After each suspending remote call it
 * checks for cancellation and calls viewModel.isCurrent, so an attempt made stale by a reset, a
 * purchase or an account switch stops without writing state. Results reach the screen only through
 * the view model's emitState, reportFailure, requestId and pending token. A request id left over
 * from an earlier attempt skips the enabled, daily-cap and provider checks, so an interrupted
 * claim can still finish.
 */
package app.reward

import androidx.lifecycle.viewModelScope
import app.ads.SessionRegistry
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.requestPointsToken
import com.garvenix.orgs.data.remote.fetchPointsCapabilities
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * generation is the view model's counter value captured when this flow was created, and every
 * staleness check compares against it.
 */
internal class RewardClaimFlow(
    private val viewModel: RewardViewModel,
    private val generation: Long,
    private val adProvider: RewardedAdShower,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val eligibility = RemoteRepository.checkEarningEligibility()
        scope.ensureActive()
        // Returns silently so that the newer work, not this stale attempt, owns the screen state.
        if (!viewModel.isCurrent(generation)) {
            return
        }
        if (!eligibility.ok || !eligibility.canEarn) {
            // A successful response that refuses earning passes on the server's reason, and a
            // failed call reports "eligibility_unavailable".
            viewModel.emitState(
                RewardState.FAILED,
                reason = if (eligibility.ok) eligibility.reason else "eligibility_unavailable"
            )
            return
        }
        val balance = RemoteRepository.fetchPointsBalance()
        scope.ensureActive()
        if (!viewModel.isCurrent(generation)) {
            return
        }
        if (!balance.ok) {
            viewModel.emitState(RewardState.FAILED, reason = "balance_unavailable")
            return
        }
        // The fresh balance is published before the checks below, so the screen shows it even when
        // the flow stops here.
        viewModel.emitState(points = balance)
        // A blank requestId means a new claim, and only new claims are blocked by a disabled
        // feature or the daily cap.
        if (viewModel.requestId.isBlank() && (!balance.enabled || balance.dailyCapReached)) {
            viewModel.emitState(
                RewardState.IDLE,
                reason = if (!balance.enabled) "disabled" else "daily_cap",
            )
            return
        }
        val capabilities = RemoteRepository.fetchPointsCapabilities()
        scope.ensureActive()
        if (!viewModel.isCurrent(generation)) {
            return
        }
        if (viewModel.requestId.isBlank() && !capabilities.available) {
            viewModel.emitState(RewardState.FAILED, reason = "provider_unavailable")
            return
        }
        // The new id is written to storage before it is assigned, so an id in memory always has a
        // stored copy that restorePersisted can reload.
        if (viewModel.requestId.isBlank()) {
            val newRequestId = UUID.randomUUID().toString()
            val requestKey = SessionStore.accountKey("points_reward_request_v2")
            // The request id is only adopted once it has been persisted.
            val saved = withContext(Dispatchers.IO) {
                SessionStore.putAndCommit(requestKey, newRequestId)
            }
            if (!viewModel.isCurrent(generation)) {
                return
            }
            // If the write fails, requestId stays blank and the next attempt generates a new id.
            if (!saved) {
                viewModel.emitState(RewardState.FAILED, reason = "storage_unavailable")
                return
            }
            viewModel.requestId = newRequestId
        }
        // The same requestId is sent on every attempt until reportFailure clears it.
        val request = RemoteRepository.requestPointsToken(requestId = viewModel.requestId)
        scope.ensureActive()
        if (!viewModel.isCurrent(generation)) {
            return
        }
        if (request.state.ok) {
            viewModel.emitState(points = request.state)
        }
        if (!request.ok || request.token.isBlank()) {
            // A non-retryable error with a message ends the claim, and reportFailure clears the
            // stored request id. Any other failure keeps the id and shows REQUEST_PENDING, so a
            // later attempt reuses it.
            if (!request.retryable && request.error.isNotBlank()) {
                viewModel.reportFailure(RewardState.FAILED, reason = request.error)
            } else {
                viewModel.emitState(RewardState.REQUEST_PENDING, reason = "request_unconfirmed")
            }
            return
        }
        // A server expiry wins, and otherwise the TTL is added to server time. For example,
        // expiresAt 0, ttlSeconds 300 and server time 1_000_000 give 1_300_000.
        val expires = when {
            request.expiresAt > 0L -> request.expiresAt
            else -> SessionRegistry.serverTimeMillis() + request.ttlSeconds * 1_000L
        }
        // "resolved" saves the token and goes straight to verification without an ad. Statuses
        // other than "expired" and "resolved" fall through to the ad path.
        when (request.status) {
            "expired" -> {
                viewModel.reportFailure(RewardState.FAILED, reason = "reward_expired")
                return
            }
            "resolved" -> {
                if (!viewModel.savePendingToken(
                        PendingSpend(token = request.token, expires = expires, legacy = false)
                    )
                ) {
                    // The request id is kept, so a later attempt can request the token again.
                    viewModel.emitState(RewardState.REQUEST_PENDING, reason = "storage_unavailable")
                    return
                }
                viewModel.emitState(RewardState.PENDING)
                // verify does nothing while the screen is not visible, and the token then stays
                // saved for later.
                viewModel.verify(automatic = false)
                return
            }
        }
        // The ad is shown only when the response carries units and a policy version.
        if (request.units.isEmpty() || request.policyVersion.isBlank()) {
            viewModel.reportFailure(RewardState.FAILED, reason = "provider_unavailable")
            return
        }
        // The token is persisted before the ad starts, so a reward earned during playback can be
        // verified after a restart.
        if (!viewModel.savePendingToken(
                PendingSpend(token = request.token, expires = expires, legacy = false)
            )
        ) {
            viewModel.emitState(RewardState.REQUEST_PENDING, reason = "storage_unavailable")
            return
        }
        viewModel.emitState(RewardState.SHOWING)
        // The watcher job is launched in viewModelScope rather than in the caller's scope, and any
        // previous watcher is cancelled first.
        viewModel.earnJob?.cancel(null)
        viewModel.earnJob = viewModel.viewModelScope.launch {
            AdTimeoutWatcher(viewModel, generation).run()
        }
        val phase = RewardPhase(viewModel, generation, request, 0)
        val finish = RewardPhase(viewModel, generation, request, 1)

        try {
            // The ad is tagged with "points:" plus the token.
            adProvider(
                "points:" + request.token,
                phase,
                AdCallback(finish, viewModel, 0),
                AdCallback(finish, viewModel, 1),
                AdCallback(finish, viewModel, 2),
            )
        } catch (e: Exception) {
            // The failure is reported, and the watcher cancelled, only when finish() returns true.
            if (finish()) {
                viewModel.earnJob?.cancel(null)
                viewModel.reportFailure(RewardState.FAILED, reason = "ad_not_earned")
            }
        }
    }
}
