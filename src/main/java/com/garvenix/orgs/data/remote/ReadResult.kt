/*
 * ServerResolver.fetchServerOrder's answer: the policy (fresh, or the cached one, possibly null)
 * and whether it was freshly fetched and parsed.
 */
package com.garvenix.orgs.data.remote

data class ReadResult(val policy: ServerInfo?, val fresh: Boolean)
