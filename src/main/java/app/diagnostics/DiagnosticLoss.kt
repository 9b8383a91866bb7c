/*
 * Counters of events the store dropped: rows removed, the occurrences they carried, and how many
 * went for capacity, expiry or an owner change. toMap keeps constructor order, which
 * EventBatchStore's serialize and restore rely on.
 */
package app.diagnostics

data class DiagnosticLoss(
    val rows: Long = 0L,
    val occurrences: Long = 0L,
    val capacity: Long = 0L,
    val expired: Long = 0L,
    val ownerChange: Long = 0L,
) {
    fun isValid(): Boolean = toMap().values.all { it >= 0L }

    val isEmpty: Boolean
        get() = toMap().values.all { it == 0L }

    operator fun minus(other: DiagnosticLoss): DiagnosticLoss = DiagnosticLoss(
        maxOf(rows - other.rows, 0L),
        maxOf(occurrences - other.occurrences, 0L),
        maxOf(capacity - other.capacity, 0L),
        maxOf(expired - other.expired, 0L),
        maxOf(ownerChange - other.ownerChange, 0L),
    )

    fun toMap(): LinkedHashMap<String, Long> = linkedMapOf(
        "rows" to rows,
        "occurrences" to occurrences,
        "capacity" to capacity,
        "expired" to expired,
        "owner_change" to ownerChange,
    )
}
