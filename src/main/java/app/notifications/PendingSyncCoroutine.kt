/*
 * Passes each sessionState emission to AnimatorUpdater as the collector.
 */
package app.notifications

import app.ads.SessionRegistry

/** Collects session state updates for as long as the calling coroutine lives. */
suspend fun runPendingSync() {
    SessionRegistry.sessionState.collect(AnimatorUpdater)
}
