/*
 * ApiClient's view of the registry admission that SessionRegistry keeps: the fingerprint of the
 * session a request was made for (SessionRegistry.sessionKey), the hash of the registry session it is
 * bound to, whether content needs that session, and a counter that moves on every session reset.
 * RegistryGuard.intercept is handed these as its token, freshness, install and clear callbacks.
 */
package admission

import app.ads.SessionRegistry

object AdmissionState {

    fun sessionFingerprint(): String = SessionRegistry.sessionKey()

    /** Hex SHA-256 of the current registry session, null while there is none. */
    fun admissionBinding(): String? = SessionRegistry.currentPackageHash()

    fun contentRequired(): Boolean = SessionRegistry.isRequired()

    /** A registry rejection drops the session, so the next gated request establishes a new one. */
    fun noteAdmissionRequired() {
        SessionRegistry.setSession(null)
    }

    fun admissionVersion(): Long = SessionRegistry.requestCounter().get()
}

/** Request tag: a request carrying it passes ApiClient.withAdmission without the registry gate. */
class AdmissionBypass
