/*
 * The rewarded ad's outcomes for one reward claim, each settled once through finish (RewardPhase
 * kind 1): kind 0 the ad is on screen, kind 1 the reward was earned (the stored token is then
 * verified with the server), kind 2 the ad failed or was closed unearned.
 */
package app.reward

class AdCallback(
    private val finish: RewardPhase,
    private val viewModel: RewardViewModel,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> if (finish.current && viewModel.currentState().phase == RewardState.SHOWING) {
                viewModel.emitState(RewardState.AD_PLAYING)
            }
            1 -> if (finish()) {
                viewModel.earnJob?.cancel(null)
                // verify refuses while the ad phases last, so the token is marked pending first.
                viewModel.emitState(RewardState.PENDING)
                viewModel.verify(automatic = false)
            }
            else -> if (finish()) {
                viewModel.earnJob?.cancel(null)
                viewModel.reportFailure(RewardState.FAILED, reason = "ad_not_earned")
            }
        }
    }
}
