package app.capture

/**
 * A failure with its [code], HTTP [status] and a free-form [detail] text.
 */
data class Failure(val code: String, val status: Int, val detail: String)
