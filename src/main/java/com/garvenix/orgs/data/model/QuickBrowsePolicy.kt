/*
 * Cleans and caps the user-configured home shortcut buttons before use. items limits the raw list,
 * sends each entry through normalize, then removes duplicates; normalize keeps only labelled
 * country, link or screen actions and cuts their fields to bounded forms. screen, country and
 * countryCode are the per-field checks that normalize relies on. The only state is the lazily
 * built ISO country set, so calls can come in any order.
 */
package com.garvenix.orgs.data.model

import java.net.URI
import java.util.Locale

object QuickBrowsePolicy {
    /**
     * Final cap applied by items, after a first cut at 128 raw entries.
     */
    const val MAX = 32
    const val PREVIEW = 10

    val screens = setOf(
        "downloads", "my_list", "history", "companies", "countries", "support", "reports",
        "classifications", "movies", "series", "channels", "anime", "matches", "radio", "search", "account"
    )

    /**
     * Built once, on the first countryCode call, from the JDK's two-letter region codes.
     */
    private val countryCodes by lazy { Locale.getISOCountries().toSet() }

    /**
     * Aliases map to canonical names; any other value is kept only if its trimmed lowercase form
     * is in screens, else it becomes empty, e.g. " Favourites" gives my_list and "games" gives an
     * empty string.
     */
    fun screen(raw: String): String = when (raw.trim().lowercase(Locale.ROOT)) {
        "my_list", "mylist", "favorites", "favourites" -> "my_list"
        "classifications", "genres", "sections", "categories" -> "classifications"
        "movie" -> "movies"
        "serie" -> "series"
        "tv" -> "channels"
        "download" -> "downloads"
        else -> raw.trim().lowercase(Locale.ROOT).takeIf { it in screens }.orEmpty()
    }

    /**
     * Returns null when the trimmed value is empty, longer than 100 chars or has control
     * characters.
     */
    fun country(raw: String): String? = raw.trim()
        .takeIf { it.isNotEmpty() && it.length <= 100 && it.none(Char::isISOControl) }

    /**
     * Exact, case-sensitive match with no trimming, so "us" or " US" yield an empty string.
     */
    fun countryCode(raw: String): String = raw.takeIf { it in countryCodes }.orEmpty()

    /**
     * Order is kept and the first of each duplicate wins, e.g. 40 valid distinct buttons come back
     * as the first 32.
     */
    fun items(values: List<HomeButton>): List<HomeButton> = values.asSequence()
        .take(128)
        .mapNotNull(::normalize)
        // Duplicates share the id, or action and label when the id is blank
        .distinctBy { if (it.id.isBlank()) "${it.actionType}|${it.actionValue}|${it.label}" else it.id }
        .take(MAX)
        .toList()

    fun normalize(item: HomeButton): HomeButton? {
        val label = item.label.trim().take(120)
        if (label.isBlank() || label.any(Char::isISOControl)) return null
        val type = item.actionType.trim().lowercase(Locale.ROOT)
        val normalized = when (type) {
            "country" -> country(item.actionValue)?.let {
                item.copy(
                    id = item.id.take(80),
                    label = label,
                    icon = item.icon.take(40),
                    actionType = "country",
                    actionValue = it
                )
            }

            "link" -> runCatching { URI(item.actionValue.trim()) }.getOrNull()?.let { uri ->
                if (uri.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https") ||
                    uri.host.isNullOrBlank() || uri.rawUserInfo != null
                ) return null
                // These checks read the untrimmed raw value, and each return null here exits
                // normalize itself, not only the let block.
                if (item.actionValue.length > 2048 || item.actionValue.any(Char::isISOControl)) return null
                item.copy(
                    id = item.id.take(80),
                    label = label,
                    icon = item.icon.take(40),
                    actionType = "link",
                    actionValue = uri.toASCIIString()
                )
            }

            "screen" -> screen(item.actionValue).takeIf(String::isNotBlank)?.let {
                item.copy(
                    id = item.id.take(80),
                    label = label,
                    icon = item.icon.take(40),
                    actionType = "screen",
                    actionValue = it
                )
            }

            else -> null
        }
        // Every accepted type gets its country code filtered, so an unknown code is stored as
        // empty.
        return normalized?.copy(countryCode = countryCode(item.countryCode))
    }
}
