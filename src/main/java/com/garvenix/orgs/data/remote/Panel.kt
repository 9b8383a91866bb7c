/*
 * Result of one API exchange: status code (-1 when no answer came), body text, the trusted origin the
 * answer ended at, cache flags, Retry-After and whether the transport itself failed.
 */
package com.garvenix.orgs.data.remote

object Panel {
    data class Res(
        val code: Int,
        val body: String,
        val finalTrustedOrigin: String? = null,
        val fromCache: Boolean = false,
        val stale: Boolean = false,
        val retryAfter: String? = null,
        val transportFailure: Boolean = false
    ) {
        val ok: Boolean get() = code in 200..299
    }
}
