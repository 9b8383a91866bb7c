/*
 * Holds an HTTP status and body, plus cache and staleness flags.
 */
package com.garvenix.orgs.data.remote

data class Reply(val code: Int, val body: String, val fromCache: Boolean = false, val stale: Boolean = false)
