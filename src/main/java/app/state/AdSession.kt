/*
 * What one ad placement keeps across AdController instances: the host reference, the ad store,
 * the current placement, the backoff, per-slot failure counts and retry times, and the index
 * saved when a controller finishes.
 */
package app.state

import app.ads.AdBackoff
import app.channel.AdHostRef

class AdSession {
    val filterState = AdHostRef()
    var ad: Any? = null
    var placement: String? = null
    val backoff = AdBackoff()
    val failures = HashMap<Int, Int>()
    val retryTimes = HashMap<Int, Long>()
    var savedIndex: Int? = null
    /** Work the channel screen left running for this placement; cancelled when a handed-off session is lost. */
    var pendingJob: kotlinx.coroutines.Job? = null
}
