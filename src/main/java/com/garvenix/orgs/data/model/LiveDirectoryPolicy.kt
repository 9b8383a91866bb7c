/*
 * Turns an operator-supplied JSON policy into settings that choose which providers feed the live
 * match schedule and how channel and match rows are sorted. The companion parse reads a schema-1
 * object through small typed readers, where every field is optional and falls back to its default.
 * Malformed values, oversize input or a wrong schema yield the all-default policy instead of an
 * error. The enabled extras are parsed first, because the source fields and per-item primary rules
 * are validated against them.
 */
package com.garvenix.orgs.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Operator hints for sourcing and ordering the live directory, parsed from JSON.
 * Any invalid input falls back to the default policy.
 */
data class LiveDirectoryPolicy(
    val schedulePrimary: String = "dramalive.fg.v1",
    val supplementalMatches: Boolean = true,
    val matchViewOrder: Boolean = true,
    val channelViewOrder: Boolean = true,
    val enabledExtras: Set<String> = emptySet(),
    val scheduleSources: List<String> = emptyList(),
    val pinnedMatches: List<String> = emptyList(),
    val pinnedChannels: List<String> = emptyList(),
    /** Selected source for a channel id. */
    val primaryChannels: Map<String, String> = emptyMap(),
    /** Selected source for a match key/id. */
    val primaryMatches: Map<String, String> = emptyMap(),
) {
    /** Selected source for a match, looked up by id first, then by key. */
    fun matchPrimary(id: String, key: String): String? =
        primaryMatches[id] ?: primaryMatches[key]

    /** Schedule sources first, then the fixed match providers without disabled extras, without duplicates. */
    fun matchProviders(): List<String> =
        (listOf(schedulePrimary) + scheduleSources)
            .plus(
                LiveProviderPriority.MATCH_PROVIDERS.filter { provider ->
                    provider !in LiveProviderPriority.EXTRA_PROVIDERS ||
                        provider in enabledExtras
                },
            )
            .distinct()

    /** Pinned channels in list order first, then view count (when enabled), then input order. */
    fun orderChannels(rows: List<Channel>): List<Channel> {
        // Maps each pinned id to its list position, so pinnedChannels ["b","a"] gives b→0 and a→1.
        // Unpinned channels get Int.MAX_VALUE and sort after every pin. If an id repeats,
        // associate keeps its last index.
        val pin = pinnedChannels.withIndex().associate { (i, id) -> id to i }
        // sortedWith is stable, so channels tied on pin and views keep their input order. Negative
        // views count as 0, and with channelViewOrder off every row ties on that key.
        return rows.sortedWith(
            compareBy<Channel> { pin[it.id] ?: Int.MAX_VALUE }
                .thenByDescending { if (channelViewOrder) it.views.coerceAtLeast(0) else 0 },
        )
    }

    /**
     * Live rows first, then upcoming, then ended. Within those, pinned rows come first,
     * then viewers (when enabled), then kickoff time.
     */
    fun orderMatches(rows: List<Match>): List<Match> {
        val pin = pinnedMatches.withIndex().associate { (i, id) -> id to i }
        // A row with both live and finished true fails the first key and sorts among ended rows.
        // Upcoming means neither live nor finished. A null or non-positive timeTs becomes
        // Long.MAX_VALUE, so undated rows come last within their group.
        return rows.sortedWith(
            compareByDescending<Match> { it.live && !it.finished }
                .thenBy { it.finished }
                .thenBy { pin[it.id] ?: Int.MAX_VALUE }
                .thenByDescending { if (matchViewOrder) it.viewers.coerceAtLeast(0) else 0 }
                .thenBy { it.timeTs?.takeIf { ts -> ts > 0 } ?: Long.MAX_VALUE },
        )
    }

    companion object {
        private val SAFE_ID = Regex("""[A-Za-z0-9._:-]{1,128}""")

        fun parse(raw: String): LiveDirectoryPolicy {
            // Blank input, or input longer than 12,000 characters, returns the default policy
            // before any parsing.
            if (raw.isBlank() || raw.length > 12_000) return LiveDirectoryPolicy()
            // Any exception inside, such as non-object JSON or a non-numeric schema that makes
            // asInt throw, falls through to getOrElse and the default policy.
            return runCatching {
                val root = JsonParser.parseString(raw).asJsonObject
                // This return exits parse itself, because runCatching is inline. Only schema 1 is
                // accepted.
                if (root.get("schema")?.asInt != 1) return LiveDirectoryPolicy()
                // Enabled names are kept only if they are listed extra providers.
                val enabled = root.parseIds("enabled_sources")
                    .filter { it in LiveProviderPriority.EXTRA_PROVIDERS }
                    .toSet()
                // View sorting is switched off only by the exact strings kickoff and catalogue; a
                // missing or different value keeps it on. An unrecognised schedule_primary falls
                // back to the default owner, while invalid schedule_sources entries are dropped.
                LiveDirectoryPolicy(
                    schedulePrimary = parseSource(enabled, root.parseText("schedule_primary"))
                        ?: "dramalive.fg.v1",
                    supplementalMatches = root.parseBool("supplemental_matches") ?: true,
                    matchViewOrder = root.parseText("match_order") != "kickoff",
                    channelViewOrder = root.parseText("channel_order") != "catalogue",
                    enabledExtras = enabled,
                    scheduleSources = root.parseIds("schedule_sources")
                        .mapNotNull { parseSource(enabled, it) },
                    pinnedMatches = root.parseIds("pinned_matches"),
                    pinnedChannels = root.parseIds("pinned_channels"),
                    primaryChannels = root.parsePrimaryRules(enabled, "channel"),
                    primaryMatches = root.parsePrimaryRules(enabled, "match"),
                )
            }.getOrElse { LiveDirectoryPolicy() }
        }

        private fun JsonObject.parseBool(key: String): Boolean? {
            val value = get(key) ?: return null
            // A wrong JSON type yields null rather than throwing, so the caller's default applies.
            return if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) value.asBoolean else null
        }

        private fun JsonObject.parseText(key: String): String? {
            val value = get(key) ?: return null
            return if (value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString else null
        }

        private fun JsonObject.parseIds(key: String): List<String> {
            // The cap of 80 applies before filtering, so non-string or non-matching entries still
            // use up slots. Survivors must match SAFE_ID and are deduplicated, keeping the first
            // occurrence.
            val array = get(key) as? JsonArray ?: return emptyList()
            return array.take(80).mapNotNull { value ->
                value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                    ?.asString
                    ?.takeIf(SAFE_ID::matches)
            }.distinct()
        }

        /** "capo" maps to the empty source; other values must be the default owner or an enabled extra. */
        private fun parseSource(
            enabled: Set<String>,
            value: String?,
        ): String? {
            // A null value, or a name that is neither the default owner, capo, nor enabled,
            // returns null so the caller can drop or replace it.
            return when {
                value == "dramalive.fg.v1" -> value
                value == "capo" -> ""
                value != null && value in enabled -> value
                else -> null
            }
        }

        private fun JsonObject.parsePrimaryRules(
            enabled: Set<String>,
            kind: String,
        ): Map<String, String> {
            // Channel and match rules share one playback_primary array, which is read once per
            // kind, and only its first 160 elements are examined. Rules with another kind, an
            // unsafe id or an unacceptable provider are skipped. For a repeated id, toMap keeps
            // the later rule.
            val array = get("playback_primary") as? JsonArray ?: return emptyMap()
            return array.take(160).mapNotNull { value ->
                val rule = value as? JsonObject ?: return@mapNotNull null
                if (rule.parseText("kind") != kind) return@mapNotNull null
                val id = rule.parseText("id")?.takeIf(SAFE_ID::matches) ?: return@mapNotNull null
                val source = parseSource(enabled, rule.parseText("provider")) ?: return@mapNotNull null
                id to source
            }.toMap()
        }
    }
}
