/*
 * Carries a status code, optional text fields, origin and payload; toString shows only the code.
 */
package com.garvenix.orgs.data.remote

class TransportReply(
    val code: Int,
    val detail: String?,
    val reason: String?,
    val origin: String,
    val payload: String?
) {
    override fun toString(): String = "TransportReply(code=$code)"
}
