/*
 * Turns https watch links from a fixed host list into WatchTarget values and builds such links
 * back from a target. parse returns null for anything outside the expected shape, and runCatching
 * turns any exception from URI parsing or percent-decoding into null as well. Both directions send
 * type, id and episode through createTarget, so parsed and built links follow the same rules.
 */
package app.artwork

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object WatchUrlParser {
    private val allowedHosts = setOf(
        "site-one.example",
        "www.site-one.example",
        "site-two.example",
        "www.site-two.example",
        "site-three.example",
        "www.site-three.example",
        "site-four.example",
        "www.site-four.example"
    )

    private val emptyPattern = Regex("")
    private val watchKinds = setOf("movie", "series", "channel", "match", "radio")

    fun parse(value: String): WatchTarget? = runCatching {
        if (value.length > 2048) return@runCatching null
        val uri = value.toUri() ?: return@runCatching null
        if (!uri.isTrustedUri()) return@runCatching null

        // Expected path: /watch/<type>/<id>
        val segments = uri.rawPath.orEmpty().removeSuffix("/").split('/')
        // The raw path is split before decoding, so an encoded slash inside the id stays in one
        // segment; "/watch/movie/42/" becomes ["", "watch", "movie", "42"].
        if (segments.size != 4 || segments[0] != "" || segments[1] != "watch") {
            return@runCatching null
        }

        val parameters = mutableMapOf<String, String>()
        // A bare '?' is refused; otherwise every part must be key=value, the only key allowed is
        // episode, and a second episode rejects the link.
        uri.rawQuery?.let { query ->
            if (query.isEmpty()) return@runCatching null
            for (part in query.split('&')) {
                val pair = part.split('=', limit = 2)
                if (pair.size != 2) return@runCatching null
                val key = URLDecoder.decode(pair[0], "UTF-8")
                if (key != "episode" || key in parameters) return@runCatching null
                parameters[key] = URLDecoder.decode(pair[1], "UTF-8")
            }
        }

        createTarget(
            type = URLDecoder.decode(segments[2], "UTF-8"),
            id = URLDecoder.decode(segments[3], "UTF-8"),
            episode = parameters["episode"].orEmpty()
        )
    }.getOrNull()

    fun createTarget(type: String, id: String, episode: String): WatchTarget? {
        // Aliases fold into the canonical kinds, so "Anime_Series" becomes "series"; an episode is
        // accepted only for series.
        val normalizedType = when (type.lowercase()) {
            "serie", "anime_series" -> "series"
            "anime_movie" -> "movie"
            else -> type.lowercase()
        }
        return if (
            normalizedType in watchKinds &&
            id.isSafeSegment() &&
            (episode.isEmpty() || (normalizedType == "series" && episode.isSafeSegment()))
        ) {
            WatchTarget(normalizedType, id, episode)
        } else {
            null
        }
    }

    private fun URI.isTrustedUri(): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            host?.lowercase() in allowedHosts &&
            rawUserInfo == null &&
            port in intArrayOf(-1, 443) &&
            rawFragment == null

    private fun String.toUri(): URI? = runCatching { URI(this) }.getOrNull()

    fun buildWatchUrl(
        target: WatchTarget,
        configuredLanding: String,
        panelApi: String
    ): String? {
        // The target is checked again, so a WatchTarget built directly must pass the same rules.
        val safeTarget = createTarget(target.type, target.id, target.episode) ?: return null
        val sourceHost = panelApi.toUri()?.host?.lowercase()
        val landing = configuredLanding.trim().toUri()
        // Uses the configured landing host when it is trusted and differs from the panel host,
        // otherwise the first known host that differs from it.
        val origin = landing
            ?.takeIf { it.isTrustedUri() && it.rawQuery == null }
            ?.takeIf { it.host.lowercase() != sourceHost && it.rawPath.orEmpty() in setOf("", "/", "/index.php", "/download", "/download/", "/download.php") }
            ?.let { "https://${it.host.lowercase()}" }
            ?: listOf("site-one.example", "site-two.example", "site-three.example", "site-four.example")
                .first { it != sourceHost }.let { "https://$it" }
        // URLEncoder writes spaces as '+', which becomes %20 here, so id "a b" turns into "a%20b";
        // a literal plus is already encoded as %2B.
        val path = URLEncoder.encode(safeTarget.id, "UTF-8").replace("+", "%20")
        val query = safeTarget.episode.takeIf { it.isNotEmpty() }
            ?.let { "?episode=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}" }
            .orEmpty()
        return "$origin/watch/${safeTarget.type}/$path$query"
    }

    private fun String.isSafeSegment(): Boolean =
        matches(emptyPattern) &&
            this != "." &&
            this != ".." &&
            !contains(Regex("(?i)^(?:(?:https?|ftp|file|content|intent|javascript|data):|www\\.)"))
}
