/*
 * The checks one reward claim (RewardClaimFlow) hands to the rewarded ad. Kind 0 asks whether the
 * loaded ad may still be shown: the claim is current, still showing and its token still pending.
 * Kind 1 settles the attempt: true only the first time, and only while the claim is current, so
 * one of reward, failure or a thrown error ends it.
 */
package app.reward

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import java.util.concurrent.atomic.AtomicBoolean

class RewardPhase(
    private val viewModel: RewardViewModel,
    private val generation: Long,
    private val request: RemoteRepository.PointsToken,
    private val kind: Int,
) : () -> Boolean {
    private val settled = AtomicBoolean(false)

    /** The claim is still the view model's current one and its token is the pending one. */
    val current: Boolean
        get() = viewModel.isCurrent(generation) && viewModel.pendingToken?.token == request.token

    override fun invoke(): Boolean =
        when (kind) {
            // RewardTokenMatcher (mode 1: showing or playing) answers it.
            0 -> RewardTokenMatcher(viewModel, generation, Repo.RewardToken(request.token), 1)()
            else -> current && settled.compareAndSet(false, true)
        }
}
