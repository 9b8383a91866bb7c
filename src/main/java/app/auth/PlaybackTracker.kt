/*
 * The action a download unlock hands on: run once the gate (VIP, points or a rewarded ad) lets the
 * download go ahead. The unlock tasks, the VIP sheet's deferred check and the interstitial preload
 * call it with no argument, as a plain function value.
 */
package app.auth

typealias PlaybackTracker = () -> Any?
