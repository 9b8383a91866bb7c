/*
 * Holds a TrackSegment together with volatile progress and done fields and a reentrant LockSlot
 * whose value starts as null.
 */
package app.download

import app.base.LockSlot

class PreparedHolder(val prepared: TrackSegment) {
    @Volatile var progress = 0
    @Volatile var done = false
    val lock = LockSlot<Nothing?>(reentrant = true).apply { value = null }
}
