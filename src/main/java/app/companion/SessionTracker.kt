/*
 * Lifecycle observer holding the process-wide session id that OutboxStore.buildKey uses for
 * session windows. onStop marks the session as ended, and the next onStart draws a fresh id and
 * start time. needsNewSession starts true, so the first onStart replaces the initial values.
 */
package app.companion

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.UUID

/** Starts a new session id whenever the observed lifecycle starts again after a stop. */
object SessionTracker : DefaultLifecycleObserver {
    var sessionFlag = false
    var needsNewSession = true
    var sessionId = UUID.randomUUID().toString().replace("-", "")
    var sessionStartTime = android.os.SystemClock.elapsedRealtime()

    override fun onStart(owner: LifecycleOwner) {
        if (needsNewSession) {
            sessionId = UUID.randomUUID().toString().replace("-", "")
            sessionStartTime = android.os.SystemClock.elapsedRealtime()
            // Only the first start after a stop begins a new session.
            needsNewSession = false
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        needsNewSession = true
    }
}
