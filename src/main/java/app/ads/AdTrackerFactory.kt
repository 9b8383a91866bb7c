/*
 * Builds the AdEventTracker of one ad request: its placement, format and unit, the unit's network
 * (as AdManager names it when none is given) and the session generation the request belongs to.
 */
package app.ads

import app.library.SessionStore

object AdTrackerFactory {
    fun create(placement: String, format: String, unitId: String, network: String?): AdEventTracker =
        AdEventTracker(placement, format, unitId, network ?: AdManager.networkOf(unitId), SessionStore.sessionGeneration)
}
