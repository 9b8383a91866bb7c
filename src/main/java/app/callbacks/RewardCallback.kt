/*
 * The rewarded-ad attempt under the name RewardedAdShower builds it by.
 */
package app.callbacks

typealias RewardCallback = app.rewards.RewardAttemptTracker
