package measurement

import android.os.SystemClock

/** How long the user has been engaged in the current session; reset when a session ends. */
class Engagement {
    private var startedAt = SystemClock.elapsedRealtime()

    fun reset() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun elapsedMillis(): Long = SystemClock.elapsedRealtime() - startedAt
}
