/*
 * Thrown where a public source gives no usable answer: status is the HTTP status (0 when none
 * came), kind says which step failed (1 transport, 2 HTTP status, 3 no matching entry) and
 * retryable whether the same request may be tried again.
 */
package app.panel

import java.io.IOException

class PublicSourceUnavailableException(
    val status: Int,
    val kind: Int,
    val retryable: Boolean,
) : IOException() {

    /** A request that ran out of time before an answer: the transport step failed. */
    constructor(status: Int, retryable: Boolean) : this(status, 1, retryable)
}
