/*
 * Reads the session under sessionMutex and, if one exists, calls ensureSession with allowKeyRotation
 * after releasing the lock.
 */
package app.ads

import app.library.ArtifactReport
import kotlinx.coroutines.sync.withLock

class ClearStateTask {
    suspend operator fun invoke(artifact: ArtifactReport) {
        if (SessionRegistry.sessionMutex.withLock { SessionRegistry.session } != null) {
            SessionRegistry.ensureSession(artifact, true)
        }
    }
}
