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
    /** The reward phase, the error code and the kind of the spend in flight, as the screen reads them. */
    val state: RewardState get() = phase
    val errorCode: String get() = error
    val purchaseKind: String get() = pendingSpendKind

    /** The last attempt failed at the ad itself (not earned, timed out, or no ad provider). */
    val adFailed: Boolean
        get() = phase == RewardState.FAILED &&
            error in listOf("ad_not_earned", "ad_timeout", "ads_unavailable", "provider_unavailable")

    /** A credited reward that also went to the legacy wallet, with that wallet's balance. */
    val earnedBonus: Boolean get() = legacyReward
    val bonusPoints: Int get() = legacyWalletBalance

    /** The item (no_ads or download) the last confirmed spend unlocked. */
    val bonusTarget: String get() = confirmedSpendKind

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
