/*
 * Holds the timing and de-duplication state of one revision poller. remainingBackoff decides how
 * long to wait before the next check, recordRevision remembers recent revisions, and the caller
 * updates the public fields around each attempt.
 */
package app.notifications

internal class UpdateState {
    val minIntervalMs = 60_000L

    var active = false
    var lastRequestAt: Long? = null
    var fastPath = false
    var inFlight: RevisionAttempt? = null
    var acceptedCount = 0L
    var lastSuccessAt = 0L
    var attemptSeq = 0L
    val seenRevisions = LinkedHashSet<String>()

    /** `null` when idle or a check is in flight. Unless fast, a fresh change gets one quick follow-up poll. */
    fun remainingBackoff(now: Long): Long? {
        if (!active || inFlight != null) return null
        val last = lastRequestAt ?: return 0L
        // Example: with acceptedCount 3, lastSuccessAt 2, fastPath false and a request at 10_000,
        // a call at 10_500 returns 1_000 ms.
        val required = if (acceptedCount > lastSuccessAt && !fastPath) 1_500L else minIntervalMs
        val elapsed = now - last
        return (required - elapsed).coerceAtLeast(0L)
    }

    /** `true` only for a revision not seen before. Remembers at most 16 revisions. */
    fun recordRevision(revision: String): Boolean {
        val firstObservation = seenRevisions.add(revision)
        if (!firstObservation) return false
        while (seenRevisions.size > 16) {
            val oldest = seenRevisions.first()
            seenRevisions.remove(oldest)
        }
        acceptedCount++
        return true
    }
}
