/*
 * Runs AdSyncCoroutine with a 35-second limit. If it fails or times out and placement is the
 * current session key, lastSyncMillis is pushed at least 5 seconds past now.
 */
package app.ads

import android.os.SystemClock
import app.library.ArtifactReport
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class DelayedStateCheck(
    private val placement: String,
    private val request: ArtifactReport,
) {
    suspend fun run(): Boolean {
        val success = withTimeoutOrNull(35_000) {
            AdSyncCoroutine(request).run()
        } == true
        if (!success && placement == SessionRegistry.sessionKey()) {
            SessionRegistry.sessionMutex.withLock {
                // The push happens only while no session is active, and maxOf keeps any later
                // value already set.
                if (SessionRegistry.currentSession() == null) {
                    SessionRegistry.lastSyncMillis = maxOf(
                        SessionRegistry.lastSyncMillis,
                        SystemClock.elapsedRealtime() + 5_000,
                    )
                }
            }
        }
        return success
    }
}
