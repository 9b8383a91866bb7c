/*
 * Assigns a provider to a match or channel id by its prefix and ranks providers in a fixed order.
 * It also reduces free-text channel labels to one normalized identity, so that differently spelled
 * labels can be compared. channelIdentity feeds arabicBeinNumber and uniqueChannelId, and every
 * table here is fixed once the object is initialised.
 */
package com.garvenix.orgs.data.model

import java.text.Normalizer

object LiveProviderPriority {
    const val PROVIDER = "dramalive.fg.v1"
    const val DIRECTOR = "ostora.live.v1"
    const val PANDA = "albasha.live.v1"
    const val DIRECTORY = "emperor"
    const val ALL_MATCHES = "all"

    /**
     * alternateChannelProviders leaves these out unless they are enabled, and pagedDirectory
     * treats them as paged.
     */
    val EXTRA_PROVIDERS = setOf(DIRECTOR, PANDA)
    /**
     * The list index is the rank, and a lower index means higher priority. The empty provider,
     * used for unprefixed ids, ranks second.
     */
    val MATCH_PROVIDERS = listOf(PROVIDER, "", DIRECTOR, PANDA)
    /**
     * This removes quality tags that are not preceded by a letter and are followed by the end, a
     * non-alphanumeric or a digit. In "bein sports 1 hd" the "hd" is dropped, but the "hd" in
     * "shd" is kept.
     */
    private val quality = Regex(
        "(?i)(?<![\\p{L}])(?:fhd|uhd|hd|sd|[48]k|(?:2160|1080|720|480|360)p)(?=$|[^\\p{L}\\p{N}]|[0-9])"
    )
    /**
     * The pattern is applied with find, so a match anywhere in a token replaces the whole token.
     * For example, "bein1" becomes "beinsports1".
     */
    private val arabicBeinAlias = Regex("(?:beins|bein|beinsport|beinsportsmena|بيانسبورتس?)([1-9][0-9]?)")
    private val arabicBeinIdentity = Regex("beinsports([1-9][0-9]?)")
    /**
     * Keys use the token form that channelIdentity produces. They are consulted only when
     * arabicBeinAlias does not match.
     */
    private val aliases = buildMap {
        for (i in 1..9) {
            put("beins$i", "beinsports$i")
            put("bein$i", "beinsports$i")
            put("بيانسبورت$i", "beinsports$i")
            put("beinsen$i", "beinenglish$i")
            put("beinsfr$i", "beinfrance$i")
            put("beinsportsfrance$i", "beinfrance$i")
            put("الكاس$i", "alkass$i")
            put("امبيسي$i", "mbc$i")
        }

        // ─ news ────────────────────────────────────────────────────────────────
        put("beinsnews", "beinnews")

        // ─ bein plain names ──────────────────────────────────────────────────
        put("beinsport", "beinsports")

        // ─ mbc ────────────────────────────────────────────────────────────────
        put("امبيسياكشن", "mbcaction")
        put("امبيسيبوليود", "mbcbollywood")
        put("امبيسيدراما", "mbcdrama")
        put("امبيسيدرامابلس", "mbcdramaplus")
        put("امبيسيماكس", "mbcmax")
        put("امبيسيافام", "mbcfm")
        put("امبيسيالعراق", "mbciraq")

        // ─ mbc مصر ────────────────────────────────────────────────────────────
        put("امبيسيمصر1", "mbcmasr1")
        put("امبيسيمصر2", "mbcmasr2")
        put("امبىسيمصر2", "mbcmasr2")          // alef maksura spelling
        put("mbcمصر2", "mbcmasr2")              // merged form after stripping spaces
        put("mbcmaser", "mbcmasr1")
        put("mbcdramamasr", "mbcmasrdrama")
        put("mbcmaserdrama", "mbcmasrdrama")
        put("mbcمصردراما", "mbcmasrdrama")      // merged form after stripping spaces

        // ─ dubai sports ───────────────────────────────────────────────────────
        for (i in 1..3) put("دبيالرياضية$i", "dubaisports$i")
    }

    fun matchProvider(id: String): String = when {
        id.startsWith("emperor:") -> PROVIDER
        id.startsWith("director:") -> DIRECTOR
        id.startsWith("panda:") -> PANDA
        else -> ""
    }

    /**
     * Worked example: PROVIDER gives 0, "" gives 1, PANDA gives 3, and any unlisted value gives 4.
     */
    fun rank(provider: String): Int {
        val index = MATCH_PROVIDERS.indexOf(provider)
        return if (index >= 0) index else MATCH_PROVIDERS.size
    }

    /**
     * Worked example: with primary PROVIDER and enabledExtras {PANDA}, the result is ["", PANDA].
     */
    fun alternateChannelProviders(primary: String, enabledExtras: Set<String>): List<String> =
        MATCH_PROVIDERS.filter { provider ->
            provider != primary && (provider !in EXTRA_PROVIDERS || provider in enabledExtras)
        }

    /**
     * A null or unrecognised stored value falls back to ALL_MATCHES.
     */
    fun restoreMatchProvider(stored: String?): String = stored.takeIf { it == ALL_MATCHES || it in MATCH_PROVIDERS } ?: ALL_MATCHES

    /**
     * An "emperor:" id maps to DIRECTORY, an id with no known prefix maps to "tv", and the other
     * providers return their own ids.
     */
    fun channelDirectory(id: String): String = matchProvider(id).let { if (it == PROVIDER) DIRECTORY else it.ifBlank { "tv" } }

    fun pagedDirectory(mode: String): Boolean = mode == DIRECTORY || mode in EXTRA_PROVIDERS

    fun channelIdentity(label: String): String? {
        if (label.isBlank() || label.length > 256 || label.contains("://")) return null
        if (label.any { it.code < 0x20 || it.code == 0x7f }) return null
        val normalized = buildString {
            // After NFKC and lowercasing, Arabic-Indic digits become ASCII and alef variants
            // become plain alef. Alef maksura becomes ya, while tatweel, combining marks and
            // format characters are dropped.
            Normalizer.normalize(label, Normalizer.Form.NFKC).lowercase().forEach { c ->
                when (c.code) {
                    in 0x0660..0x0669 -> append(('0'.code + c.code - 0x0660).toChar())
                    in 0x06f0..0x06f9 -> append(('0'.code + c.code - 0x06f0).toChar())
                    'أ'.code, 'إ'.code, 'آ'.code, 'ٱ'.code -> append('ا')
                    'ى'.code -> append('ي')
                    'ـ'.code -> Unit
                    else -> {
                        val type = Character.getType(c)
                        if (type == Character.NON_SPACING_MARK.toInt() || type == Character.FORMAT.toInt()) return@forEach
                        append(c)
                    }
                }
            }
        }.replace(quality, "")
        // A label can hold at most two names separated by "|". Three or more give null.
        val tokens = normalized.split('|')
        if (tokens.size > 2) return null
        // Each token keeps only letters and digits, writes "+" as "plus" and then passes through
        // the alias lookups. The result is non-null only if every token has at least 3 characters,
        // contains a letter and fits in 256 UTF-8 bytes, and all tokens agree. For example, "beIN
        // Sports 1 HD | beIN 1" resolves to "beinsports1".
        return tokens.map { token ->
            buildString {
                token.forEach { c ->
                    if (c == '+') append("plus") else if (c.isLetterOrDigit()) append(c)
                }
            }
                .let { value ->
                    arabicBeinAlias.find(value)?.let { "beinsports${it.groupValues[1]}" } ?: aliases[value] ?: value
                }
        }.takeIf { aliases ->
            aliases.all { alias -> alias.length >= 3 && alias.any { character -> character.isLetter() } && alias.toByteArray(Charsets.UTF_8).size <= 256 }
        }?.distinct()?.singleOrNull()
    }

    /**
     * For "beinsports12" this returns 12. A null identity, or one without that pattern, gives
     * null.
     */
    internal fun arabicBeinIdentityNumber(identity: String?): Int? =
        identity?.let(arabicBeinIdentity::find)?.groupValues?.get(1)?.toIntOrNull()

    fun arabicBeinNumber(label: String): Int? =
        arabicBeinIdentityNumber(channelIdentity(label))

    /**
     * Candidates are (id, label) pairs, and pairs with blank or DIRECTORY-prefixed ids are
     * skipped. An id is returned only if exactly one distinct id has a matching label identity.
     * Repeats of the same id count once, and a second distinct id gives null.
     */
    fun uniqueChannelId(
        label: String,
        candidates: List<Pair<String, String>>,
    ): String? = channelIdentity(label)?.let { expected ->
        candidates.asSequence()
            .filter { !it.first.isBlank() && !it.first.startsWith("$DIRECTORY:") && channelIdentity(it.second) == expected }
            .map { it.first }.distinct().take(2).toList().singleOrNull()
    }
}
