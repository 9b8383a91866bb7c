/*
 * The update run's counters, guarded by the object's own monitor: the generation each launch or
 * cancel raises, the last progress report (time and bytes), and the install tickets. installJob
 * issues a ticket and records the generation it was issued for; InternalUpdateActivity reads them
 * through installGate as pendingToken, admittedGeneration and currentGeneration.
 */
package app.update

internal class AnimatorUpdater {
    var generation = 0L
    var lastReportedAt = 0L
    var lastReportedBytes = 0L
    var committedGeneration = -1L
    var ticketCounter = 0L
    var installTicket = 0L

    /** The issued ticket that is still waiting to be installed; 0 once claimed or withdrawn. */
    var pendingToken: Long
        get() = installTicket
        set(value) { installTicket = value }

    /** The generation the pending ticket was issued for. */
    val admittedGeneration: Long get() = committedGeneration

    val currentGeneration: Long get() = generation
}
