/*
 * Splits a stream's request headers in two: the ordinary ones go to the data source as its default
 * request properties; the extra ones are those the data source writes itself on every request
 * (range, accept-encoding), so RuleHttpClient puts them on the call instead.
 */
package app.headers

class SplitHeaders(val ordinary: Map<String, String>, val extra: Map<String, String>)

private val CALL_HEADERS = setOf("range", "accept-encoding")

fun splitHeaders(headers: Map<String, String>): SplitHeaders {
    val (extra, ordinary) = headers.entries.partition { it.key.lowercase() in CALL_HEADERS }
    return SplitHeaders(ordinary.associate { it.key to it.value }, extra.associate { it.key to it.value })
}
