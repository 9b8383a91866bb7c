/*
 * Immutable snapshot of the points screen, with defaults for an idle screen that has no error, no
 * pending spend and no credited points.
 */
package app.reward

import com.garvenix.orgs.data.remote.Repo

data class PointsScreenState(
    val points: Repo.PointsState = Repo.PointsState(),
    val phase: RewardState = RewardState.IDLE,
    val error: String = "",
    val creditedPoints: Int = 0,
    val pendingSpendKind: String = "",
    val confirmedSpendKind: String = "",
    val rewardRequestPending: Boolean = false,
    val legacyReward: Boolean = false,
    val legacyWalletBalance: Int = 0,
) {
    /**
     * PreparING through SPENDING count as busy, while IDLE and SPEND_PENDING do not. PointsInvoker
     * checks this before starting a new reward.
     */
    fun isBusy(): Boolean = listOf(
        RewardState.PREPARING,
        RewardState.SHOWING,
        RewardState.AD_PLAYING,
        RewardState.VERIFYING,
        RewardState.SPENDING,
    ).contains(phase)

    override fun toString(): String =
        "Screen(points=$points, phase=$phase, error=$error, creditedPoints=$creditedPoints, " +
            "pendingSpendKind=$pendingSpendKind, confirmedSpendKind=$confirmedSpendKind, " +
            "rewardRequestPending=$rewardRequestPending, legacyReward=$legacyReward, " +
            "legacyWalletBalance=$legacyWalletBalance)"
}
