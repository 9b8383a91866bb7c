/*
 * Where the account session stands, as SessionManager tracks it: IDLE before anything happened,
 * READY/ACTIVE with a live session, TEMPORARY after a failure worth retrying soon, and the states
 * that wait for the user or the server (sign-in, re-authentication, update, device limit, policy
 * block, credential conflict, locked vault).
 */
package app.library

enum class AuthStatus {
    IDLE,
    READY,
    ACTIVE,
    TEMPORARY,
    SIGN_IN_REQUIRED,
    REAUTH_REQUIRED,
    UPDATE_REQUIRED,
    DEVICE_LIMIT,
    POLICY_BLOCKED,
    CREDENTIAL_CONFLICT,
    VAULT_LOCKED,
}
