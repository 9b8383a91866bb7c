/*
 * The request tag HttpFetcher sets on each hop: the names of the response headers the caller asked
 * for (TransportDescriptor.extra). The callback keeps only those headers of the answer; a null or
 * empty set keeps none. Names are compared in lowercase.
 */
package app.panel

import java.util.Locale
import okhttp3.Headers

class SourceHeaders(val extra: Set<String>?) {

    /** The headers of [headers] that [extra] names, by lowercase name; repeated ones keep the last. */
    fun select(headers: Headers): Map<String, String> {
        val names = extra?.map { it.lowercase(Locale.US) }?.toSet() ?: return emptyMap()
        val kept = LinkedHashMap<String, String>()
        for ((name, value) in headers) {
            val key = name.lowercase(Locale.US)
            if (key in names) kept[key] = value
        }
        return kept
    }
}
