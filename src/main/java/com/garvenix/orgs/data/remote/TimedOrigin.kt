/*
 * Pairs an origin string with an expiry time and optional payload.
 */
package com.garvenix.orgs.data.remote

import M7.C_2

class TimedOrigin(
    val expiresAt: Long,
    val origin: String,
    val payload: C_2?
)
