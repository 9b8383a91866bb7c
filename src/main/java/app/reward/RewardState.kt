/*
 * Phase of the points screen's reward and spend flows, carried by PointsScreenState.phase.
 * PREPARING through SPENDING count as busy (PointsScreenState.isBusy); PENDING, REQUEST_PENDING
 * and SPEND_PENDING mark a token, claim request or spend restored from storage; EARNED and FAILED
 * end a reward check.
 */
package app.reward

enum class RewardState {
    IDLE,
    PREPARING,
    SHOWING,
    AD_PLAYING,
    VERIFYING,
    PENDING,
    REQUEST_PENDING,
    SPENDING,
    SPEND_PENDING,
    EARNED,
    FAILED,
}
