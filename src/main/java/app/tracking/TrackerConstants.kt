/*
 * Holds a default integer and a prefixed log tag for constraint tracking.
 */
package app.tracking

import androidx.work.Logger

/**
 * Holds the constraint tracker's log tag.
 */
object TrackerConstants {
    const val DEFAULT_VALUE: Int = 0
    private val LOG_TAG: String = Logger.tagWithPrefix("ConstraintTracker")
}
