/*
 * How RewardConfirmationTimeout classifies one reward status answer: CREDITED, REVERSED, EXPIRED
 * and REJECTED end the polling with that outcome, UNAVAILABLE leaves the token pending, DELAYED
 * lets the next poll run.
 */
package app.reward

enum class Card {
    CREDITED,
    REVERSED,
    EXPIRED,
    REJECTED,
    UNAVAILABLE,
    DELAYED,
}
