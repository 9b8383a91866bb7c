/*
 * registerFcmToken holds PushManager.registrationMutex while the body runs, so concurrent callers
 * register one at a time; the body requires foreground, login, and a fresh, stable session, and
 * records an acknowledgement only after a successful call.
 */
package app.notifications

import app.library.SessionStore
import app.ads.SessionRegistry
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.sync.withLock

/** Registers the stored FCM token unless the same fingerprint was acknowledged within the last seven days. */
internal suspend fun registerFcmToken() {
    PushManager.registrationMutex.withLock { registerFcmTokenLocked() }
}

private suspend fun registerFcmTokenLocked() {
    if (!PushManager.isAppInForeground() || !SessionStore.isLoggedIn() || !SessionStore.isSessionFresh()) return
    if (!SessionRegistry.isSessionStable()) return
    val token = SessionStore.getString("fcm_token_v1", null).orEmpty()
    if (token.isBlank()) return

    val generation = SessionStore.sessionGeneration
    val owner = SessionStore.getUserId()
    val installId = SessionStore.getInstallId()
    val keyId = SessionStore.getOrCreateInstallIdentity()?.keyId.orEmpty()
    val originUrl = ServerConfigManager.getOriginUrl()
    // The fingerprint covers the user, install id, key id, server origin and token, so a change to
    // any of them forces a new registration.
    val fingerprint = SessionStore.sha256Hex("$owner|$installId|$keyId|$originUrl|$token".toByteArray(Charsets.UTF_8))
    val now = System.currentTimeMillis()
    val ackAt = SessionStore.getString("fcm_registration_ack_at_v2", null)?.toLongOrNull() ?: 0L
    // An ack time in the future makes the difference negative, so it is not treated as
    // acknowledged.
    val acknowledged = SessionStore.getString("fcm_registration_ack_v2", null) == fingerprint &&
        now - ackAt in 0..604_800_000L
    if (acknowledged) return

    val result = runCatching { RemoteRepository.registerDevice(token) }
    // Generation and token are compared before and after the network call; a logout, a token
    // refresh, a thrown error or a non-true result leaves no ack.
    val stillCurrent = generation == SessionStore.sessionGeneration &&
        token == SessionStore.getString("fcm_token_v1", null)
    if (result.getOrNull() == true && stillCurrent) {
        SessionStore.commitStrings(
            mapOf(
                "fcm_registration_ack_v2" to fingerprint,
                "fcm_registration_ack_at_v2" to System.currentTimeMillis().toString()
            )
        )
    }
}
