/*
 * Resets the session and returns whether the package hash invalidated it.
 */
package app.ui2

import app.ads.SessionRegistry

internal suspend inline fun timeoutWait(): Boolean {
    SessionRegistry.resetSession()
    return SessionRegistry.renewSession(SessionRegistry.currentPackageHash().orEmpty())
}
