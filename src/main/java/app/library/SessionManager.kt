/*
 * Holds the authentication session status as a StateFlow tagged with an owner key built from
 * session generation, stored user id and API environment. A state whose owner differs from the
 * current key reads as a fresh idle state. transition is the only writer: it ignores outdated
 * keys, derives a retry deadline and a bounded device count, and reports analytics on change.
 * reportFailure classifies failures, and userMessage renders the status as text.
 */
package app.library

import android.os.SystemClock
import com.garvenix.orgs.data.remote.ServerConfigManager
import app.diagnostics.AnalyticsArea
import app.diagnostics.AnalyticsEvent
import app.diagnostics.Diagnostics
import app.diagnostics.Severity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object SessionManager {
    /**
     * An empty owner never equals a key, which always contains two colons, so the initial value is
     * never current.
     */
    val state = MutableStateFlow(SessionState(""))
    val stateFlow = state.asStateFlow()

    /**
     * For example, generation 3, user "u1" and environment "prod" give "3:u1:prod". A change to
     * any part changes the key and orphans the old state.
     */
    fun currentKey(): String {
        val generation = SessionStore.sessionGeneration
        val user = SessionStore.sp.getString(
            "user_id",
            ""
        ).orEmpty()
        val environment = ServerConfigManager.apiConfig.environmentKey()
        return "$generation:$user:$environment"
    }

    fun currentState(): SessionState {
        val stored = state.value
        return stored.takeIf {
            it.owner == currentKey()
        } ?: SessionState(currentKey())
    }

    fun transition(
        expected: String,
        kind: AuthStatus,
        reason: String = "",
        status: Int = 0,
        allowedDevices: Int = 0
    ) {
        // Drops late results that belong to an earlier generation, user or environment.
        if (expected != currentKey()) {
            return
        }
        val current = currentState()
        val retryDelay = when (kind) {
            AuthStatus.TEMPORARY -> 5_000L
            AuthStatus.CREDENTIAL_CONFLICT,
            AuthStatus.POLICY_BLOCKED,
            AuthStatus.DEVICE_LIMIT -> 30_000L
            else -> 0L
        }
        // The deadline is on the elapsedRealtime clock: at 100_000 ms a DEVICE_LIMIT gives retryAt
        // 130_000. Kinds without a delay keep 0.
        val retryAt = retryDelay
            .takeIf {
                it > 0
            }
            ?.let {
                SystemClock.elapsedRealtime() + it
            } ?: 0L
        // Counts outside 1..50 become 0; for example 60 gives 0, which makes userMessage leave the
        // number out.
        val deviceCount = allowedDevices
            .takeIf {
                it in 1..50
            } ?: 0
        val next = SessionState(
            expected,
            kind,
            reason,
            status,
            retryAt,
            deviceCount
        )
        state.value = next
        // current was read before the write, so analytics fire only when kind or reason changes. A
        // repeat that differs only in status is not reported.
        if (current.kind != kind || current.reason != reason) {
            val event = when (kind) {
                AuthStatus.ACTIVE -> AnalyticsEvent.ACCOUNT_SESSION_READY
                AuthStatus.TEMPORARY -> AnalyticsEvent.ACCOUNT_SESSION_TEMPORARY
                AuthStatus.CREDENTIAL_CONFLICT,
                AuthStatus.POLICY_BLOCKED,
                AuthStatus.UPDATE_REQUIRED,
                AuthStatus.DEVICE_LIMIT -> AnalyticsEvent.ACCOUNT_SESSION_DENIED

                AuthStatus.VAULT_LOCKED -> AnalyticsEvent.ACCOUNT_SESSION_VAULT
                else -> null
            }
            if (event != null) {
                val failure = reason.takeIf {
                    it.isNotEmpty()
                }?.let { SessionFailure(it) }
                // The reason goes through SessionFailure to a known code, and status is clamped to
                // 0..599, so 700 is reported as 599.
                Diagnostics.report(
                    AnalyticsArea.ACCOUNT,
                    event,
                    Severity.WARNING,
                    exception = failure,
                    httpStatus = status.coerceIn(
                        0,
                        599
                    )
                )
            }
        }
    }

    fun reportFailure(
        status: Int,
        allowedDevices: Int,
        reason: String
    ) {
        // Checks run in order, so a device-limit reason beats any status and 403 beats a sign-in
        // reason. For example, 403 with "session_credentials_expired" gives POLICY_BLOCKED, while
        // unknown reasons with other statuses give TEMPORARY.
        val kind = when {
            reason == "account_device_limit" ||
                reason == "session_device_limit" -> AuthStatus.DEVICE_LIMIT

            status == 423 ||
                status == 426 -> AuthStatus.UPDATE_REQUIRED

            status == 403 -> AuthStatus.POLICY_BLOCKED
            reason in setOf(
                "session_credentials_expired",
                "session_credentials_changed",
                "session_recovery_not_eligible",
                "session_operation_superseded",
                "session_credentials_invalid",
                "session_explicitly_revoked",
                "session_operation_expired"
            ) -> AuthStatus.SIGN_IN_REQUIRED
            else -> AuthStatus.TEMPORARY
        }
        // Passes the current key, so a reported failure is always applied.
        transition(
            currentKey(),
            kind,
            reason,
            status,
            allowedDevices
        )
    }

    fun userMessage(): String {
        fun dynamic(
            resource: Int,
            value: String
        ): String {
            // Wraps the value between a prefix resource and a shared suffix resource.
            return "${LocalizedStrings.getString(resource)}$value${LocalizedStrings.getString(2131887751)}"
        }

        val current = currentState()
        return when (current.kind) {
            AuthStatus.SIGN_IN_REQUIRED,
            AuthStatus.REAUTH_REQUIRED -> LocalizedStrings.getString(
                2131887705
            )

            AuthStatus.UPDATE_REQUIRED -> LocalizedStrings.getString(
                2131887793
            )

            AuthStatus.VAULT_LOCKED -> LocalizedStrings.getString(
                2131887808
            )

            // With allowedDevices 3 the text is prefix + " (3)" + suffix; with 0 the count is left
            // out.
            AuthStatus.DEVICE_LIMIT -> dynamic(
                2131887769,
                current.allowedDevices.takeIf {
                    it > 0
                }?.let {
                    " ($it)"
                }
                    .orEmpty()
            )

            AuthStatus.POLICY_BLOCKED -> LocalizedStrings.getString(
                2131887770
            )

            AuthStatus.CREDENTIAL_CONFLICT -> LocalizedStrings.getString(
                2131887807
            )

            else -> LocalizedStrings.getString(
                2131887635
            )
        }
    }

    // The names other screens read the state under.
    fun getCurrentState(): SessionState = currentState()
    fun statusMessage(): String = userMessage()
    fun getCurrentStateMessage(): String = userMessage()
    fun onDeviceLimit(status: Int, allowedDevices: Int, reason: String) = reportFailure(status, allowedDevices, reason)

    /** After a sign-out the current key's state asks for sign-in. */
    fun setSignedOut() = transition(currentKey(), AuthStatus.SIGN_IN_REQUIRED)
}
