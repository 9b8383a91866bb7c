/*
 * Thin suspend wrapper that asks the session registry to ensure a session.
 */
package app.ui2

import app.ads.SessionRegistry

internal suspend fun dataLoadCoroutine() = SessionRegistry.ensureSession(null, true)
