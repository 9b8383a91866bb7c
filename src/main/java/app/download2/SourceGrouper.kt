/*
 * Keeps only http or https stream links that have a host and no user info, drops DASH deliveries,
 * and groups what is left by inferred quality, delivery kind and normalized label. Each group
 * becomes one choice, and choices come out in the order their first source appeared.
 */
package app.download2

import app.download.MediaParser
import app.extractor.StreamSource
import java.net.URI

object SourceGrouper {

    /**
     * Matches labels such as "720p" or "1080i 60fps"; "72p" and "12345p" fail the 3–4 digit rule.
     */
    private val QUALITY_PATTERN = Regex("^[0-9]{3,4}[pi](?: .*)?$")

    fun groupResults(results: List<StreamSource>): List<StreamChoice> {
        val map = LinkedHashMap<Triple<String, String, String>, MutableList<StreamSource>>()
        for (item in results) {
            // A URL that cannot be parsed is skipped, not treated as fatal.
            val uri = runCatching { URI(item.url) }.getOrNull() ?: continue
            val scheme = uri.scheme?.lowercase()
            if (scheme !in setOf("https", "http")) continue
            if (uri.host.isNullOrBlank() || uri.userInfo != null) continue
            val delivery = MediaParser.inferStreamType(item.url, item.mimeType)
            if (delivery == "dash") continue
            val quality = MediaParser.inferQuality(item.quality)
            val audio = MediaParser.normalizeTitle(item.quality)
            val stream = map.getOrPut(Triple(quality, delivery, audio)) { mutableListOf() }
            // Same url with different headers counts as another mirror.
            if (stream.none { it.url == item.url && it.mimeType == item.mimeType && it.headers == item.headers }) {
                stream.add(item)
            }
        }
        // Numeric resolutions keep every mirror, other groups keep only the first one
        return map.map { (stream, choice) ->
            StreamChoice(
                quality = stream.first,
                deliveryKind = stream.second,
                audioVariant = stream.third,
                streams = if (QUALITY_PATTERN.matches(stream.first)) choice.toList() else choice.take(1),
            )
        }
    }
}
