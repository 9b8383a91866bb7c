/*
 * Turns free-form labels and titles into normalized quality and title strings, and classifies
 * stream URLs. inferQuality and normalizeTitle both run cleanText first, so the shared patterns
 * always see NFKC text with ASCII digits and no control or bidirectional marks. inferQuality uses
 * those patterns to build a label, while normalizeTitle uses them to strip the same tokens out.
 * inferStreamType works on its own and uses only the URL path and MIME type.
 */
package app.download

import java.net.URI
import java.text.Normalizer
import java.util.regex.Pattern

object MediaParser {
    private val resolutionPattern =
        Regex("""(?<![A-Za-z0-9])([0-9]{3,4})\s*(px|p|i)(?![A-Za-z0-9])""", RegexOption.IGNORE_CASE)
    private val heightPattern =
        Regex("""(?<![A-Za-z0-9])(2160|1440|1080|720|576|540|480|360|240|144)(?![A-Za-z0-9])""")
    private val dimensionsPattern = Regex("""[0-9]{2,5}\s*[x×]\s*[0-9]{2,5}""", RegexOption.IGNORE_CASE)
    private val noisePattern = Regex(
        """(?i)\b(?:fhd|uhd|qhd|hd|sd|quality|resolution|auto|both|all|normal)\b|جودة|جوده|متعدد""",
    )
    private val technicalTagPattern = Regex(
        """(?i)\b(?:hdr10\+?|hdr|sdr|hevc|[hx][ .-]?26[45]|10\s*bit|8\s*bit|[0-9]{2,3}\s*fps|bluray|web[ .-]?dl|remux|imax|extended)(?![A-Za-z0-9])""",
    )
    /**
     * Only the first 160 characters are examined. NFKC folds compatibility forms such as
     * full-width digits before the digit mapping runs. The filter drops ISO controls plus
     * bidirectional embedding, override and isolate marks.
     */
    fun cleanText(s: String): String {
        val normalized =
            Normalizer
                .normalize(s.take(160), Normalizer.Form.NFKC)
                // Arabic-Indic and extended Arabic-Indic digits become ASCII digits
                .map { c ->
                    when (c.code) {
                        in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()
                        in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()
                        else -> c
                    }
                }.filterNot { ch ->
                    ch.isISOControl() ||
                        ch.code in 0x202A..0x202E ||
                        ch.code in 0x2066..0x2069
                }.joinToString("")
        return normalized.trim()
    }

    fun inferQuality(raw: String): String {
        val s = cleanText(raw)
        // Text that looks like a URL yields no quality, so numbers inside links are never read as
        // resolutions.
        if ("://" in s || "www." in s) return ""
        // An explicit suffix wins: "720 PX" becomes "720p", "1080i" keeps its i, and "100p" is
        // skipped because it falls outside 144..8640.
        val res =
            resolutionPattern
                .findAll(s)
                .firstOrNull { h -> h.groupValues[1].toInt() in 144..8640 }
                ?.let { "${it.groupValues[1]}${if (it.groupValues[2].equals("i", true)) "i" else "p"}" }
        // A bare height is ignored whenever a WxH size is present, so "1920x1080" on its own gives
        // no height.
        val height =
            if (dimensionsPattern.containsMatchIn(s)) {
                null
            } else {
                heightPattern.find(s)?.let { "${it.groupValues[1]}p" }
            }
        val k = Pattern.compile("(?i)\\b4k\\b").matcher(s).find().takeIf { it }?.let { "2160p" }
        val twoK =
            Pattern
                .compile("(?i)\\b2k\\b")
                .matcher(s)
                .find()
                .takeIf { it }
                ?.let { "1440p" }
        val named =
            Regex("(?i)\\b(?:FHD|UHD|QHD|HD|SD)\\b")
                .find(s)
                ?.value
                ?.uppercase()
        // The order is suffix, bare height, 4k, 2k, then FHD/UHD/QHD/HD/SD. If none of these is
        // found the result is empty, even when technical tags exist.
        val q =
            res ?: height ?: k ?: twoK ?: named ?: return ""
        val technical =
            technicalTagPattern
                .findAll(s)
                .map { it.value }
                .distinct()
                .joinToString(" ")
        // For example, "Movie 1080P HEVC 10bit" gives "1080p HEVC 10bit". Tags keep their original
        // case, and only exact repeats are dropped.
        return listOf(q, technical)
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

    // The audio variant a label names: the first language of AudioTrackSelector's aliases among
    // its words ("1080p Arabic" gives "ar"), or blank when it names none.
    fun inferAudio(label: String): String {
        val words = AudioTrackSelector.splitWords(cleanText(label))
        return AudioTrackSelector.LANGUAGE_ALIASES.entries.firstOrNull { (_, aliases) ->
            aliases.any { it in words }
        }?.key ?: ""
    }

    fun inferStreamType(
        mediaUrl: String,
        mimeType: String,
    ): String {
        val mime = mimeType.substringBefore(';').trim().lowercase()
        // If URI cannot parse the URL, the text before '?' is used instead, so "a.m3u8?t=1" is
        // still classified as hls.
        val path = runCatching { URI(mediaUrl).path.orEmpty() }.getOrElse { mediaUrl.substringBefore('?') }.lowercase()
        return when {
            "mpegurl" in mime || path.endsWith(".m3u8") -> "hls"
            "dash+xml" in mime || path.endsWith(".mpd") -> "dash"
            else -> "progressive"
        }
    }

    fun normalizeTitle(raw: String): String {
        val s = cleanText(raw).lowercase()
        if ("://" in s || "www." in s) return ""
        // For example, "Show.Name.720p.WEB-DL" loses 720p and web-dl, and the punctuation collapse
        // then leaves "show name".
        var out = resolutionPattern.replace(s, " ")
        if (!dimensionsPattern.containsMatchIn(out)) {
            out = heightPattern.replace(out, "")
        }
        out = Pattern.compile("(?i)\\b[24]k\\b").matcher(out).replaceAll("")
        out = technicalTagPattern.replace(out, "")
        out = noisePattern.replace(out, "")
        out = Pattern.compile("[\\s\\p{Punct}]+").matcher(out).replaceAll(" ")
        return out.trim().take(64)
    }
}
