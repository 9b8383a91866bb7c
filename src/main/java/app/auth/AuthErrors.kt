/*
 * The server codes of AuthDialogs.mapErrorToMessage that name the user's own input or choice
 * (a wrong password or code, a wait, a cancelled prompt, an account already linked): such a
 * failure gets its message alone, with no support report under it.
 */
package app.auth

object AuthErrors {
    val userFacingCodes: Set<String> = setOf(
        "invalid_credentials", "email_verification_required",
        "verification_not_found", "verification_expired", "verification_challenge_expired",
        "email_code_invalid_or_expired", "code_expired",
        "code_invalid", "bad_code", "verification_invalid", "verification_code_invalid", "invalid_code",
        "email_code_invalid", "verification_code_incorrect",
        "rate_limited", "auth_rate_limited", "verification_rate_limited", "verification_cooldown",
        "invalid_password", "password_invalid", "password_required", "current_password_invalid",
        "google_link_reauthentication_required", "google_cancelled", "google_email_collision",
        "google_link_required", "google_link_email_mismatch",
        "google_account_already_linked", "google_identity_already_linked", "google_subject_conflict",
        "google_subject_already_linked", "google_already_linked",
    )
}
