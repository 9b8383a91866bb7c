/*
 * One catalog revision check in flight: its sequence number in the poller's UpdateState and the
 * accepted-revision count when it started, which becomes lastSuccessAt once it succeeds.
 */
package app.notifications

internal data class RevisionAttempt(
    val seq: Long,
    val acceptedCountAtStart: Long,
)
