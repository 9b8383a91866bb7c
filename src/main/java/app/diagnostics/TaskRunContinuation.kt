/*
 * Suspends on SessionRegistry.ensureSession(null, true) and returns its result.
 */
package app.diagnostics

import app.ads.SessionRegistry

internal object TaskRunContinuation {
    suspend fun run() = SessionRegistry.ensureSession(null, true)
}
