/*
 * Immutable session status tagged with the owner key it applies to; retryAt is an elapsedRealtime
 * deadline, with 0 meaning none.
 */
package app.library

data class SessionState(
    val owner: String,
    val kind: AuthStatus = AuthStatus.IDLE,
    val reason: String = "",
    val status: Int = 0,
    val retryAt: Long = 0,
    val allowedDevices: Int = 0
) {
    override fun toString(): String =
        "State(owner=$owner, kind=$kind, reason=$reason, status=$status, retryAt=$retryAt, " +
            "allowedDevices=$allowedDevices)"
}
