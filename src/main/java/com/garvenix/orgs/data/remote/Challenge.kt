/*
 * Holds a challenge reply; error defaults to google_unavailable.
 */
package com.garvenix.orgs.data.remote

data class Challenge(
    val ok: Boolean,
    val id: String,
    val nonce: String,
    val clientId: String,
    val expiresIn: Int,
    val error: String = "google_unavailable",
)
