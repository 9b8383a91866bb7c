package app.capture

import app.library.SessionStore

/**
 * A captured error with its code, status, type and the time [at] which it was seen.
 *
 * [generation] defaults to [SessionStore.sessionGeneration] at the time the issue is created.
 */
data class Issue(
    val code: String,
    val status: Int,
    val type: String,
    val at: Long,
    val mediaCode: Int = 0,
    val detail: String = "",
    val generation: Long = SessionStore.sessionGeneration,
)
