/*
 * Bounds one measuring read of the APK: it holds while the caller's coroutine is active (the check
 * it is given throws once cancelled) and the read is within its ten-second budget of the elapsed
 * time it started at.
 */
package app.guard

import android.os.SystemClock

class ReadGuard {
    /** The caller's cancellation check; it throws when the caller is cancelled. */
    var ensureActive: () -> Unit = {}

    fun isValid(startedAt: Long): Boolean {
        ensureActive()
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        return elapsed in 0L..BUDGET_MS
    }

    companion object {
        const val BUDGET_MS = 10_000L
    }
}
