/*
 * An inline suspend helper that triggers a remote points-balance fetch and ignores whatever it
 * returns.
 */
package app.ads

import com.garvenix.orgs.data.remote.RemoteRepository

// Fetches the points state; a failure is caught and dropped
suspend inline fun loadPoints() {
    runCatching { RemoteRepository.fetchPointsBalance() }
}
