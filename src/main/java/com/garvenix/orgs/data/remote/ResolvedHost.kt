/*
 * The health of a base URL as ConnectionRouter's probe classifies it: READY (the primary API
 * answered ready), REACHABLE (something answered) or UNAVAILABLE (no answer, or 502/503/504).
 */
package com.garvenix.orgs.data.remote

enum class ResolvedHost {
    READY,
    REACHABLE,
    UNAVAILABLE,
}
