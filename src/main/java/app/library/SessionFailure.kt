/*
 * Exception that turns a server failure reason into a fixed set of session codes, so reports only
 * ever carry known values.
 */
package app.library

/**
 * No message is passed to RuntimeException, so the normalized code is exposed only through reason;
 * for example "account_device_limit" becomes "session_device_limit".
 */
class SessionFailure(reason: String) : RuntimeException() {
    // Maps the reason onto a known session code; anything unknown becomes a generic failure.
    val reason = when (reason) {
        "account_device_limit" -> "session_device_limit"
        in setOf(
            "session_credentials_expired",
            "session_recovery_not_eligible",
            "session_operation_superseded",
            "session_credentials_invalid",
            "session_explicitly_revoked",
            "session_operation_expired",
            "session_challenge_expired",
            "session_control_active",
            "session_account_unavailable",
            "session_device_unavailable",
            "session_device_limit",
            "session_temporarily_unavailable",
            "session_rate_limited",
            "session_store_failed"
        ) -> reason
        else -> "session_other_failure"
    }
}
