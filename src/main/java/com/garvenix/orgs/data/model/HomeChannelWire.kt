package com.garvenix.orgs.data.model

import com.google.gson.JsonArray as JsonArrayNode
import com.google.gson.JsonPrimitive as JsonPrimitiveNode
import java.net.URI

object HomeChannelWire {
    const val LIMIT = 20
    private val identity = Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")

    fun parse(items: JsonArrayNode, directoryMode: String = "tv"): List<Channel> {
        // Only the first 128 items are examined, before validation, so invalid entries still use
        // up that allowance. Any item that throws is dropped.
        val parsed = items.take(128).mapNotNull { item ->
            runCatching {
                val value = item.asJsonObject
                // Only string primitives count; anything else reads as empty.
                fun text(name: String) = value[name]?.takeIf { it is JsonPrimitiveNode && it.isString }?.asString.orEmpty()
                val id = text("id")
                val title = text("title").trim()
                // A missing type falls back to the directory mode. Anything other than "radio"
                // becomes "tv".
                val type = text("type").ifBlank { mode(directoryMode) }
                // The id must start with a letter or digit and be 1 to 128 characters long.
                if (!identity.matches(id) || title.isBlank() || title.length > 512 || type !in listOf("tv", "radio")) return@runCatching null
                Channel(id = id, type = type, title = title, image = image(text("image")))
            }.getOrNull()
        }
        // Deduplication keys on type and id, keeping the first entry, so "tv:5" and "radio:5" both
        // survive. The cap of LIMIT is applied afterwards.
        return parsed.distinctBy { "${it.type}:${it.id}" }.take(LIMIT)
    }

    // Only http(s) URLs with a host and without user info or fragment are kept.
    private fun image(value: String) = if (value.isBlank() || value.length > 2_048 || value.any(Char::isISOControl)) "" else runCatching {
        val uri = URI(value)
        if (uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawFragment == null) value else ""
    }.getOrDefault("")

    /** The channel as a home card: only what a card shows and the cache keeps. */
    fun card(value: Channel): Channel = Channel(id = value.id, type = mode(value.type), title = value.title, image = image(value.image))

    fun mode(value: String) = if (value == "radio") "radio" else "tv"
    /**
     * Returns null unless the channel still passes the parse checks.
     */
    fun target(value: Channel): String? = value.type.takeIf { it in listOf("tv", "radio") && identity.matches(value.id) && value.title.isNotBlank() }
}
