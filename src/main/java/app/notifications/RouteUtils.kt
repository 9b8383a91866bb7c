/*
 * Turns a notification's string payload into a validated NotificationTarget, a display category
 * and a SHA-256 route digest. parseRoute chooses a branch by route_type and runs every id through
 * normalizeId or normalizeMatchId, and it returns null whenever a field it needs fails the checks.
 * resolveCategory reads the same keys by itself and does not depend on parseRoute. matchStableKey
 * parses the payload first and then hashes the target with routeDigest, so a digest always
 * reflects the normalized fields and not the raw ones.
 */
package app.notifications

import java.security.MessageDigest

object RouteUtils {
    /**
     * Allows 1 to 190 characters, and the first one may not be a dot, so ".x" is rejected while
     * "x.y" is accepted. The colon is not allowed, so prefixed match ids fail here and fall
     * through to the stricter patterns.
     */
    val IdPattern = Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,189}")
    val SdnPattern = Regex("sdn_[a-f0-9]{32}")

    internal fun resolveCategory(data: HashMap<String, String>): String? {
        // A non-blank sd_category decides the result by itself: an unrecognized value such as
        // "foo" returns null straight from the let, and route_type is never consulted.
        data["sd_category"].orEmpty().trim().takeIf { it.isNotEmpty() }?.let { raw ->
            return when (raw.lowercase()) {
                "movie", "movies", "film", "films", "anime_movie" -> "movies"
                "series", "anime", "anime_series", "episode", "episodes", "show", "shows", "movies_series" -> "series"
                "live", "match", "matches", "channel", "channels", "sports", "football", "tv", "radio" -> "channels"
                "social", "message", "messages", "reply", "comment", "general", "support" -> "general"
                else -> null
            }
        }
        // An absent or unknown route_type lands in the else branch and gives "general", not null.
        when (data["route_type"].orEmpty().trim().lowercase()) {
            "movie", "film" -> return "movies"
            "series", "episode", "show" -> return "series"
            "live", "channel", "channels", "match", "matches", "football", "tv", "radio" -> return "channels"
            "category" -> {
                val categoryKind = data["catalog_kind"].orEmpty().ifBlank { data["route_extra"].orEmpty() }
                // Unlike the other branches, this comparison is neither trimmed nor lowercased, so
                // "Movie" gives null.
                return when (categoryKind) {
                    "movie" -> "movies"
                    "serie" -> "series"
                    else -> null
                }
            }
            "section" -> {
                val section = data["section"].orEmpty().ifBlank { data["route_value"].orEmpty() }
                return when (section.trim().lowercase()) {
                    "movie", "movies" -> "movies"
                    "series", "shows", "anime" -> "series"
                    "live", "channel", "channels", "match", "matches", "football", "koora", "sports", "tv", "radio" -> "channels"
                    else -> "general"
                }
            }
            "post" -> {
                return when (data["sound_key"].orEmpty().trim().lowercase()) {
                    "movie", "movies", "film", "films" -> "movies"
                    "series", "episode", "episodes", "show", "shows", "anime", "drama" -> "series"
                    else -> null
                }
            }
            else -> return "general"
        }
    }

    internal fun routeDigest(target: NotificationTarget, data: Map<String, String>): String {
        // The NUL separator keeps field boundaries from shifting, so id "ab" with episode "c"
        // hashes differently from id "a" with episode "bc". The recipient is included, so the same
        // route sent to two recipients gives two digests.
        val joined = listOf(
            target.kind.name,
            target.id,
            target.episode,
            target.section,
            target.url,
            target.channel,
            target.stableKey,
            data["recipient_id"].orEmpty()
        ).joinToString("\u0000")
        val digest = MessageDigest.getInstance("SHA-256").digest(joined.toByteArray(Charsets.UTF_8))
        // "%02x" on a Byte prints its unsigned value, so the 32 digest bytes become exactly 64
        // lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Digest of a match route whose id carries a prefix, computed with the id left out. */
    fun matchStableKey(data: Map<String, String>): String? {
        val target = parseRoute(data) ?: return null
        // Only prefixed ids such as "emperor:42" contain a colon. Hashing with the id blanked
        // means two such payloads that differ only in id produce the same key.
        return if (target.kind == NotificationSource.MATCH && target.id.contains(':')) {
            routeDigest(target.copy(id = ""), data)
        } else {
            null
        }
    }

    fun normalizeMatchId(raw: String, matchKey: Boolean): String {
        val value = raw.trim()
        // A plain id is accepted before either prefixed pattern is tried.
        if (IdPattern.matches(value)) return value
        // A key accepts a date segment followed by a suffix. A non-key accepts only numeric forms
        // or beinsports plus one or two digits, so "director:7" is valid only when matchKey is
        // false, and "emperor:42" is valid in both cases.
        val pattern = if (matchKey) {
            Regex("(?:emperor:[1-9][0-9]{0,18}|(?:director|panda):[0-9]{4}-[0-9]{2}-[0-9]{2}:[A-Za-z0-9_-]{1,64})")
        } else {
            Regex("(?:emperor:[1-9][0-9]{0,18}|(?:director|panda):(?:[1-9][0-9]{0,17}|beinsports[1-9][0-9]?))")
        }
        return value.takeIf { pattern.matches(it) }.orEmpty()
    }

    fun normalizeId(raw: String): String = raw.trim().takeIf(IdPattern::matches).orEmpty()

    private fun isHttpsUrl(raw: String): Boolean {
        val valid = runCatching {
            val uri = java.net.URI(raw)
            // A string that URI cannot parse throws, and runCatching turns that into false. A port
            // of -1 means no port was given.
            uri.scheme?.equals("https", true) == true &&
                !uri.host.isNullOrEmpty() &&
                uri.rawUserInfo == null &&
                (uri.port == -1 || uri.port in 1..65535)
        }.getOrDefault(false)
        return valid
    }

    fun parseRoute(data: Map<String, String>): NotificationTarget? {
        val type = data["route_type"].orEmpty().trim().lowercase()
        val postId = normalizeId(data["post_id"].orEmpty().ifBlank { data["route_value"].orEmpty() })
        val section = data["section"].orEmpty().trim().lowercase()
        // A sports section carrying any match field is re-parsed as a match route. This recursion
        // happens at most once, because route_type then becomes "match".
        if (type == "section" && section in setOf("matches", "match", "football", "koora", "sports")) {
            for (field in listOf("match_id", "match_key", "match_channel")) {
                if (data[field].orEmpty().trim().isNotEmpty()) return parseRoute(data + ("route_type" to "match"))
            }
        }
        return when (type) {
            "report" -> {
                normalizeId(data["report_id"].orEmpty()).takeIf { it.isNotEmpty() }?.let {
                    NotificationTarget(NotificationSource.REPORT, id = it)
                }
            }
            "external" -> {
                val url = data["url"].orEmpty().ifBlank { data["external_url"].orEmpty() }.ifBlank { data["route_value"].orEmpty() }
                // The code check rejects spaces and every control character, in addition to the
                // https, host and user-info checks.
                takeIf { url.length <= 2048 && !url.any { it.code < 0x21 } && isHttpsUrl(url) }
                    ?.let { NotificationTarget(NotificationSource.EXTERNAL, url = url) }
            }
            "series", "episode", "show" -> {
                val seriesId = normalizeId(data["series_post_id"].orEmpty().ifBlank { postId })
                val episodeId = data["episode_id"].orEmpty().ifBlank { data["route_extra"].orEmpty() }
                // An episode id that was supplied but fails normalization drops the whole target
                // instead of silently losing the episode.
                NotificationTarget(NotificationSource.SERIES, seriesId, normalizeId(episodeId))
                    .takeIf { seriesId.isNotEmpty() && (episodeId.isEmpty() || normalizeId(episodeId).isNotEmpty()) }
            }
            "movie", "film", "post" -> NotificationTarget(NotificationSource.POST, id = postId.takeIf(String::isNotEmpty) ?: return null)
            "radio" -> {
                val radioId = data["radio_id"].orEmpty().ifBlank { data["channel_id"].orEmpty() }.ifBlank { postId }
                NotificationTarget(NotificationSource.RADIO, id = normalizeId(radioId).takeIf(String::isNotEmpty) ?: return null)
            }
            "live", "channel", "channels", "tv" -> {
                val channelId = data["channel_id"].orEmpty().ifBlank { data["post_id"].orEmpty() }.ifBlank { data["route_value"].orEmpty() }
                // Channel ids use the non-key prefixed forms, so "panda:12" is accepted here.
                NotificationTarget(NotificationSource.CHANNEL, id = normalizeMatchId(channelId, false).takeIf(String::isNotEmpty) ?: return null)
            }
            "match", "matches", "football" -> {
                val matchKeyRaw = data["match_key"].orEmpty().takeUnless {
                    it.isBlank() || it.encodeToByteArray().size > 512 || it.any { ch -> ch.code < 0x20 || ch.code == 0x7F }
                }.orEmpty()
                // A match_key that is present but rejected, for example "   " or one longer than
                // 512 UTF-8 bytes, voids the route. A rejected channel is only blanked.
                if (data["match_key"].orEmpty().isNotEmpty() && matchKeyRaw.isEmpty()) return null
                // route_value is used as the id only when no key is present. The id may still
                // normalize to empty, and the target is created anyway.
                val id = data["match_id"].orEmpty()
                    .ifBlank { if (matchKeyRaw.isEmpty()) data["route_value"].orEmpty() else "" }
                    .let { normalizeMatchId(it, true) }
                val channelRaw = data["match_channel"].orEmpty().takeUnless {
                    it.length > 190 || it.any { ch -> ch.code < 0x20 }
                }.orEmpty()
                NotificationTarget(NotificationSource.MATCH, id, channel = channelRaw, stableKey = matchKeyRaw)
            }
            "category" -> {
                val id = data["category_id"].orEmpty().ifBlank { data["route_value"].orEmpty() }
                val kind = data["catalog_kind"].orEmpty().ifBlank { data["route_extra"].orEmpty() }
                NotificationTarget(NotificationSource.CATEGORY, id, section = kind)
                    .takeIf { id.matches(Regex("[1-9][0-9]{0,9}")) && id.toIntOrNull()?.let { it > 0 } == true && kind in setOf("movie", "serie") }
            }
            "section" -> {
                val value = data["section"].orEmpty().ifBlank { data["route_value"].orEmpty() }.trim().lowercase().takeIf {
                    it in setOf("home", "movies", "movie", "series", "shows", "anime", "live", "channels", "channel", "tv", "radio", "matches", "match", "football", "koora", "sports", "downloads")
                }
                NotificationTarget(NotificationSource.SECTION, section = value.orEmpty())
                    .takeIf { value != null }
            }
            "comment", "comment_mention" -> {
                if (postId.isEmpty()) return null
                // section is truncated to 120 characters, and a missing episode becomes an empty
                // string.
                NotificationTarget(NotificationSource.COMMENT, postId, normalizeId(data["episode_id"].orEmpty()), data["section"].orEmpty().take(120))
            }
            "", "none", "home" -> NotificationTarget(NotificationSource.HOME)
            else -> null
        }
    }
}
