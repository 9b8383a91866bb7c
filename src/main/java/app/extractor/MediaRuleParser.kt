/*
 * Runs a JSON-configured pipeline of 1 to 16 rules over a page's text to pull out media URLs. Each
 * rule either turns the current list of working strings into a new one (unpacking, decoding,
 * reversing, stripping, extracting JSON or script bodies) or reads URLs from it into a shared
 * result list while passing the strings on unchanged. The helpers below read quoted strings,
 * integers, separators, string arrays and JSON paths, and each of them advances or checks
 * positions in the text being parsed. Every malformed rule and every exceeded size, count or depth
 * limit throws RuleParseException(2) rather than returning partial output.
 */
package app.extractor

import java.net.URI
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.max
import okio.ByteString.Companion.decodeBase64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import app.util2.ViewHelper

/**
 * Stateless apart from its three precompiled regexes, so parseRules can be called repeatedly.
 */
object MediaRuleParser {
    /**
     * Applied to at most 128 characters before a quoted value in html_media; its group 1 is
     * compared with the rule's keys.
     */
    val attributeKeyRegex = Regex("")
    /**
     * Searched from the start token in unpack; its match must end on the payload's opening quote,
     * because readQuotedString is started at match.range.last.
     */
    val packerRegex = Regex("")
    /**
     * Each match is replaced through decodeHtmlEntity, both in the html_entities rule and in
     * html_media URLs.
     */
    val htmlEntityRegex = Regex("")

    /**
     * Keeps `working` as the current list of strings, starting from the page text alone, and
     * collects MediaSource entries in `results` as rules run in array order. The result is
     * deduplicated by URL, keeping the first occurrence, and cut to 16 entries.
     */
    fun parseRules(pageText: String, rules: JSONArray): List<MediaSource> {
        checkSizeLimit(pageText)
        // An empty rule array, or one with more than 16 entries, is rejected before anything runs.
        if (rules.length() !in 1..16) throw RuleParseException(2)
        var working = listOf(pageText)
        val results = mutableListOf<MediaSource>()
        for (index in 0 until rules.length()) {
            // A non-object entry stops the whole parse; no results gathered so far are returned.
            val rule = rules.optJSONObject(index) ?: throw RuleParseException(2)
            val next = when (rule.optString("")) {
                "unpack" -> {
                    // Collects unpacked text from every working string; the originals are kept and
                    // combined with it after the loop.
                    val decoded = mutableListOf<String>()
                    for (packed in working) {
                        checkSizeLimit(packed)
                        val variants = mutableListOf<String>()
                        var scan = 0
                        // Decodes at most 8 packed blocks per working string; `scan` moves past
                        // each block's keyword string so the next search starts after it.
                        while (variants.size < 8) {
                            val startToken = packed.indexOf("eval(function(p,a,c,k", scan, ignoreCase = false)
                            if (startToken < 0) break
                            // Packed layout: eval(function(p,a,c,k...){...}('payload',radix,count,'keywords'.split('|')...))
                            val match = packerRegex.find(packed, startToken) ?: break
                            // IntRef lets skipSeparator and readInteger move one shared cursor
                            // through the call arguments.
                            val position = Ref.IntRef().apply { element = match.range.last }
                            val payload = readQuotedString(position.element, packed) ?: break
                            position.element = payload.end
                            // Every `break` here ends the search in this string on the first
                            // malformed argument, while the `continue` below skips only the
                            // current block.
                            if (!skipSeparator(position, packed)) break
                            val radix = readInteger(position, packed) ?: break
                            if (!skipSeparator(position, packed)) break
                            // Count must be followed by a comma too, otherwise the keyword string
                            // is never reached.
                            val count = readInteger(position, packed)?.takeIf { skipSeparator(position, packed) } ?: break
                            val keywords = readQuotedString(position.element, packed) ?: break
                            scan = keywords.end
                            position.element = scan
                            // `scan` is already past the keywords, so skipping an out-of-range
                            // radix or count still advances the search instead of finding the same
                            // block again.
                            if (radix !in 2..62 || count !in 0..16_384) continue
                            // Looks up to 40 characters past the keyword string; a block is only
                            // decoded when `.split(` follows there, after leading whitespace.
                            val followed = packed.substring(scan, minOf(packed.length, position.element + 40)).trimStart()
                            if (!followed.startsWith(".split(")) continue
                            val dictionary = keywords.value.split('|')
                            if (dictionary.size > 16_384) throw RuleParseException(2)
                            // Rewrites each run of word characters in the payload: the run is read
                            // as a number in `radix` and replaced by that dictionary entry, while
                            // other characters are copied unchanged.
                            variants += buildString {
                                var source = payload.value
                                var sourceIndex = 0
                                while (sourceIndex < source.length) {
                                    val character = source[sourceIndex]
                                    if (!isWordChar(character)) {
                                        append(character)
                                        sourceIndex += 1
                                        continue
                                    }
                                    val wordStart = sourceIndex
                                    while (sourceIndex < source.length && isWordChar(source[sourceIndex])) sourceIndex += 1
                                    val token = source.substring(wordStart, sourceIndex)
                                    // Radix 36, token "1a": 1*36 + 10 = 46, so dictionary[46] is
                                    // used when it exists and is non-empty; otherwise "1a" stays
                                    // as it is.
                                    var index = 0L
                                    for (character in token) {
                                        val digit = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(character)
                                        // A digit outside the radix marks the token as not a
                                        // number; for example in radix 10, "a1" fails at 'a'
                                        // (digit 10). The 65,536 bound is checked before each
                                        // multiplication so the Long cannot overflow.
                                        if (digit !in 0 until radix || index > 65_536L) {
                                            index = -1
                                            break
                                        }
                                        index = index * radix + digit
                                    }
                                    append(
                                        if (index in 0 until dictionary.size && dictionary[index.toInt()].isNotEmpty()) {
                                            dictionary[index.toInt()]
                                        } else {
                                            token
                                        },
                                    )
                                    // `length` is that of the StringBuilder being built, so
                                    // oversized output fails while it is still being produced.
                                    if (length > 1_048_576) throw RuleParseException(2)
                                }
                                checkSizeLimit(this.toString())
                            }
                        }
                        decoded += variants
                    }
                    (working + decoded).distinct()
                }

                "json_strings" -> working.flatMap { json ->
                    evaluateJsonPaths(json, readPaths(rule)).filterIsInstance<String>()
                }

                "script_json" -> working.flatMap { html ->
                    val type = rule.optString("type")
                    // Only these two script types are accepted, and any other value stops the
                    // parse.
                    if (type !in listOf("application/json", "application/ld+json")) throw RuleParseException(2)
                    // Bodies of script blocks whose type attribute matches the configured type.
                    val scripts = mutableListOf<String>()
                    var start = 0
                    // Reads at most 16 script blocks per string.
                    while (scripts.size < 16) {
                        val open = html.indexOf("<script", start, ignoreCase = true)
                        if (open < 0) break
                        val bodyStart = html.indexOf('>', open)
                        // An opening tag longer than 2,048 characters, or one with no closing '>',
                        // ends the scan for this string.
                        if (bodyStart < 0 || bodyStart - open > 2_048) break
                        val close = html.indexOf("</script", bodyStart, ignoreCase = true)
                        if (close < 0) break
                        val attributes = html.substring(open, bodyStart)
                        // The type must be the first thing in the quotes, matched without regard
                        // to case; anything may follow it before the closing quote.
                        if (Pattern.compile("(?i)\\btype\\s*=\\s*[\"']${Pattern.quote(type)}" + "").matcher(attributes).find()) {
                            scripts += html.substring(bodyStart + 1, close).trim()
                        }
                        // Continues past the "</script" marker, which is 8 characters long.
                        start = close + 8
                    }
                    scripts
                }

                "rot13" -> working.map { text ->
                    text.map { character ->
                        when (character) {
                            in 'a'..'z' -> 'a' + (character - 'a' + 13) % 26
                            in 'A'..'Z' -> 'A' + (character - 'A' + 13) % 26
                            else -> character
                        }
                    }.joinToString("")
                }

                "base64" -> working.map { encoded ->
                    if (!Pattern.compile("").matcher(encoded).matches()) {
                        // Text that fails the format check stops the whole parse instead of being
                        // skipped.
                        throw RuleParseException(2)
                    }
                    // decodeBase64 returns null on invalid input, which is turned into a parse
                    // failure; decoded bytes are read as UTF-8.
                    String(encoded.decodeBase64()?.toByteArray() ?: throw RuleParseException(2), Charsets.UTF_8)
                }

                "reverse" -> working.map { StringBuilder(it).reverse().toString() }
                "remove" -> {
                    // 1 to 16 values, each 1 to 16 characters long.
                    val removed = readStringArray(rule.optJSONArray("values"), 16)
                    if (removed.any { it.isEmpty() || it.length > 16 }) throw RuleParseException(2)
                    // Removals run in list order, so a later value can match text that was joined
                    // by an earlier removal.
                    working.map { text -> removed.fold(text) { current, value -> current.replace(value, "") } }
                }

                "json_media" -> {
                    // Values at the paths that are not strings are dropped; each remaining string
                    // becomes a URL tagged with the rule's "mime".
                    working.forEach { json ->
                        val mime = rule.optString("mime")
                        results += evaluateJsonPaths(json, readPaths(rule)).filterIsInstance<String>().map { MediaSource(it, mime) }
                    }
                    // Extraction rules pass `working` through unchanged so later rules still see
                    // the same text.
                    working
                }

                "html_media" -> {
                    working.forEach { html ->
                        // Quoted values preceded by a listed key whose URL path ends in an allowed extension.
                        val keys = readStringArray(rule.optJSONArray("keys"), 32)
                        if (keys.any { it.length > 64 || !Pattern.compile("").matcher(it).matches() }) {
                            throw RuleParseException(2)
                        }
                        val extensions = readStringArray(rule.optJSONArray("extensions"), 8)
                        if (extensions.any { it !in listOf("", "", "", "", "") }) throw RuleParseException(2)
                        val found = mutableListOf<MediaSource>()
                        var index = 0
                        // At most 32 matches per string; the scan walks the text looking for quote
                        // characters.
                        while (index < html.length && found.size < 32) {
                            val quote = html[index]
                            if (quote == '"' || quote == '\'') {
                                val quoted = readQuotedString(index, html)
                                if (quoted != null) {
                                    // Only the 128 characters before the opening quote are
                                    // searched for the key.
                                    val beforeAttribute = html.substring(max(0, index - 128), index)
                                    val key = attributeKeyRegex.find(beforeAttribute, 0)?.groupValues?.get(1)
                                    if (key != null && key in keys) {
                                        // Entities are decoded before the scheme and path checks,
                                        // so "&amp;" in a query becomes "&".
                                        var media = htmlEntityRegex.replace(quoted.value, ::decodeHtmlEntity)
                                        // The scheme length tells where the path's leading '/' is
                                        // searched from; a value without a scheme is treated as
                                        // starting with its path at index 0.
                                        val schemeLength = when {
                                            media.startsWith("//") -> 2
                                            media.startsWith("https://", true) -> 8
                                            media.startsWith("http://", true) -> 7
                                            else -> 0
                                        }

                                        // The path ends at the first '?' or '#', or at the end of
                                        // the string when neither is present.
                                        val delimiterIndex = listOf(media.indexOf('?'), media.indexOf('#'))
                                            .filter { delimiterIndex -> delimiterIndex >= 0 }
                                            .minOrNull() ?: media.length

                                        val pathIndex =
                                            if (schemeLength == 0) 0 else media.indexOf('/', schemeLength)

                                        // Square brackets are dropped from the path part only.
                                        if (pathIndex in 0 until delimiterIndex) {
                                            val prefix = media.substring(0, pathIndex)
                                            val authority = media.substring(pathIndex, delimiterIndex)
                                            val restAuthority = authority
                                                .replace("[", "")
                                                .replace("]", "")
                                            val suffix = media.substring(delimiterIndex)

                                            media = prefix + restAuthority + suffix
                                        }

                                        // A URL that URI cannot parse gets an empty path, which
                                        // matches no extension.
                                        val path = runCatching {
                                            URI(if (media.startsWith("//")) "https:$media" else media).path
                                        }.getOrNull() ?: ""
                                        if (extensions.any { path.endsWith(".$it", ignoreCase = true) }) {
                                            // MIME type is chosen from the path's ending, with
                                            // "video/mp4" as the fallback.
                                            val mime =
                                                when {
                                                    path.endsWith(
                                                        "",
                                                        ignoreCase = true
                                                    ) -> "application/x-mpegURL"

                                                    path.endsWith(
                                                        "",
                                                        ignoreCase = true
                                                    ) -> "application/dash+xml"

                                                    else -> "video/mp4"
                                                }
                                            found += MediaSource(media, mime)
                                        }
                                    }
                                    // Jumps past the closing quote; an unterminated quote moves on
                                    // by one character only.
                                    index = quoted.end
                                } else index += 1
                            } else index += 1
                        }
                        results += found
                    }
                    working
                }

                "shift_bytes" -> {
                    // A missing "value" falls back to Int.MAX_VALUE, which the range check below
                    // rejects.
                    val amount = rule.optInt("value", Int.MAX_VALUE)
                    if (amount !in -255..255) throw RuleParseException(2)
                    // Each char is shifted and kept to its low 8 bits: 'z' (122) + 200 = 322, and
                    // 322 and 0xFF = 66, which is 'B'.
                    working.map { text -> text.map { ((it.code + amount) and 0xFF).toChar() }.joinToString("") }
                }

                "literal_media_assignments" -> {
                    working.forEach { html ->
                        // Assignment targets, the exact URL path and the query keys a candidate URL must carry.
                        val targets = readStringArray(rule.optJSONArray("ids"), 4)
                        targets.forEach { if (!Pattern.compile("").matcher(it).matches()) throw RuleParseException(2) }
                        val pathPrefix = rule.optString("required_path")
                        if (!Pattern.compile("").matcher(pathPrefix).matches()) throw RuleParseException(2)
                        val requiredQuery = readStringArray(rule.optJSONArray("required_query"), 8)
                        requiredQuery.forEach { if (!Pattern.compile("").matcher(it).matches()) throw RuleParseException(2) }
                        results += targets.mapNotNull { target ->
                            val quotedTarget = Pattern.quote(target)
                            // The right-hand side is captured as up to 8,192 non-semicolon
                            // characters before the ';'.
                            val pattern = Regex(
                                "document\\.getElementById\\(\\s*['\"]$quotedTarget['\"]\\s*\\)\\.innerHTML\\s*=\\s*([^;]{1,8192});",
                            )
                            // When an id is assigned several times, the last of the first 16
                            // assignments is used.
                            val assignment = pattern.findAll(html).take(16).toList().lastOrNull()?.groupValues?.get(1)
                                ?: return@mapNotNull null
                            if (assignment.length > 8_192) return@mapNotNull null

                            // Evaluates a '+' chain of quoted literals, each wrapped in at most 4
                            // parentheses and optionally followed by .substring/.slice calls, and
                            // returns null for anything else.
                            fun readExpression(): String? {
                                val position = Ref.IntRef()
                                val output = StringBuilder()
                                // Terms and substring/slice calls share one step counter.
                                var steps = 0
                                // Up to 32 terms, but substring and slice calls add to the same
                                // counter and fail above 16.
                                while (++steps <= 32) {
                                    ViewHelper.skipWhitespace(position, assignment)
                                    var wrappers = 0
                                    var value: String? = null
                                    while (assignment.getOrNull(position.element) == '(') {
                                        position.element += 1
                                        ViewHelper.skipWhitespace(position, assignment)
                                        if (++wrappers > 4) return null
                                    }
                                    when (assignment.getOrNull(position.element)) {
                                        '\'', '"' -> value = readQuotedString(position.element, assignment)
                                            ?.also { position.element = it.end }?.value
                                    }
                                    if (value == null) return null
                                    ViewHelper.skipWhitespace(position, assignment)
                                    // Every opening parenthesis consumed before the literal must
                                    // be closed right after it.
                                    repeat(wrappers) {
                                        if (assignment.getOrNull(position.element) != ')') return null
                                        position.element += 1
                                        ViewHelper.skipWhitespace(position, assignment)
                                    }
                                    while (assignment.startsWith(".substring(", position.element) ||
                                        assignment.startsWith(".slice(", position.element)
                                    ) {
                                        if (++steps > 16) return null
                                        // Checked non-null above; the loop's reassignments keep it a String.
                                        value!!
                                        // Skips ".substring(" (11 characters) or ".slice(" (7
                                        // characters).
                                        position.element += if (assignment.startsWith(".substring(", position.element)) 11 else 7
                                        val start = ViewHelper.readInt(position, assignment) ?: return null
                                        ViewHelper.skipWhitespace(position, assignment)
                                        // Without a second argument the call runs to the end of
                                        // the value.
                                        var end = value.length
                                        if (assignment.getOrNull(position.element) == ',') {
                                            position.element += 1
                                            end = ViewHelper.readInt(position, assignment) ?: return null
                                            ViewHelper.skipWhitespace(position, assignment)
                                        }
                                        if (assignment.getOrNull(position.element) != ')') return null
                                        position.element += 1
                                        ViewHelper.skipWhitespace(position, assignment)
                                        // Both bounds are clamped to the value's length and the
                                        // end is never below the start: "abcdef" with (2, 10)
                                        // gives "cdef", and with (4, 1) it gives "".
                                        value = value.substring(
                                            start.coerceAtMost(value.length),
                                            end.coerceAtLeast(start).coerceAtMost(value.length),
                                        )
                                    }
                                    output.append(value)
                                    if (output.length > 8_192) return null
                                    ViewHelper.skipWhitespace(position, assignment)
                                    // Success only if the expression ends exactly here; trailing
                                    // text fails the whole expression.
                                    if (position.element == assignment.length) return output.toString()
                                    if (assignment[position.element] != '+') return null
                                    position.element += 1
                                }
                                return null
                            }

                            readExpression()?.let { candidate ->
                                runCatching {
                                    // "https:" is added for parsing only, and the stored URL is
                                    // the candidate as read.
                                    val normalized = if (candidate.startsWith("//")) "https:$candidate" else candidate
                                    // The URL path must equal required_path exactly, and the
                                    // query's parameter names (text before '=') must include every
                                    // required key; a missing query counts as empty.
                                    URI(normalized).takeIf { uri ->
                                        uri.path == pathPrefix &&
                                            uri.rawQuery.orEmpty().split(*charArrayOf()).map { it.substringBefore('=') }
                                                .toSet().containsAll(requiredQuery)
                                    }?.let {
                                        MediaSource(candidate, "video/mp4")
                                    }
                                }.getOrNull()
                            }
                        }
                    }
                    working
                }

                "html_entities" -> working.map { htmlEntityRegex.replace(it, ::decodeHtmlEntity) }
                else -> throw RuleParseException(2)
            }
            // After each rule the working list is capped at 32 strings and 1,048,576 characters in
            // total, and results are capped at 64.
            working = next
            if (working.size > 32 || working.sumOf { it.length.toLong() } > 1_048_576L || results.size > 64) {
                throw RuleParseException(2)
            }
            working.forEach(::checkSizeLimit)
        }
        // Results are capped at 64 during the run, while only the first 16 distinct URLs are
        // returned.
        return results.distinctBy { it.url }.take(16)
    }

    fun isWordChar(value: Char): Boolean = value in 'a'..'z' || value in 'A'..'Z' || value in '0'..'9' || value == '_'

    /**
     * Shared 1,048,576-character limit, also used for single strings and unpacked output.
     */
    fun checkSizeLimit(value: String) {
        if (value.length > 1_048_576) throw RuleParseException(2)
    }

    // Checks the nesting depth outside string literals, then walks each path segment by segment.
    fun evaluateJsonPaths(json: String, paths: ArrayList<String>): List<Any> {
        // Counts open braces and brackets outside string literals, so braces inside strings do not
        // count toward the depth limit of 32.
        var nesting = 0
        var quoted = false
        var escaped = false
        json.forEach { character ->
            if (quoted) escaped = if (escaped) false else if (character == '\\') true else { if (character == '"') quoted = false; false }
            else when (character) {
                '"' -> quoted = true
                '{', '[' -> if (++nesting > 32) throw RuleParseException(2)
                '}', ']' -> nesting -= 1
            }
        }
        // Malformed JSON yields no values rather than an error.
        val parsed = runCatching { JSONTokener(json).nextValue() }.getOrElse { return emptyList() }
        return paths.flatMap { path ->
            var values = listOf<Any>(parsed)
            // Each segment maps every current node to its children: "*" expands up to 64 array
            // elements, object nodes are looked up by key, and array nodes by a numeric index.
            for (segment in path.split(*charArrayOf())) {
                values = values.flatMap { node ->
                    when {
                        segment == "*" && node is JSONArray -> (0 until node.length().coerceAtMost(64)).mapNotNull(node::opt)
                        node is JSONObject -> listOfNotNull(node.opt(segment))
                        node is JSONArray -> segment.toIntOrNull()?.let { listOfNotNull(node.opt(it)) } ?: emptyList()
                        else -> emptyList()
                    }
                }
                // More than 64 matches after any segment stops the parse.
                if (values.size > 64) throw RuleParseException(2)
            }
            values
        }
    }

    /**
     * 1 to 16 paths, each at most 128 characters, with at most 8 segments.
     */
    fun readPaths(rule: JSONObject): ArrayList<String> {
        val paths = readStringArray(rule.optJSONArray("paths"), 16)
        if (!paths.all {
                it.length <= 128 && Pattern.compile("").matcher(it).matches() &&
                    it.split(*charArrayOf()).size <= 8
            }
        ) {
            throw RuleParseException(2)
        }
        return paths
    }

    /**
     * Returns the unescaped content and the index just after the closing quote, or null when
     * `start` is not a quote or the string is not closed; for example 'a\x41b' gives "aAb".
     */
    fun readQuotedString(start: Int, text: String): QuotedString? {
        val quote = text.getOrNull(start)
        if (quote != '\'' && quote != '"') return null
        val result = StringBuilder()
        var index = start + 1
        while (index < text.length) {
            val value = text[index++]
            when {
                value == quote -> return QuotedString(result.toString(), index)
                value == '\\' -> {
                    // A backslash at the very end of the text leaves the string unclosed.
                    val escaped = text.getOrNull(index++) ?: return null
                    when (escaped) {
                        '\n' -> Unit
                        '\r' -> if (text.getOrNull(index) == '\n') index += 1
                        't' -> result.append('\t')
                        'n' -> result.append('\n')
                        'r' -> result.append('\r')
                        'x', 'u' -> {
                            val length = if (escaped == 'u') 4 else 2
                            if (index + length > text.length) return null
                            val code = text.substring(index, index + length).toIntOrNull(16) ?: return null
                            index += length
                            result.append(code.toChar())
                        }
                        else -> result.append(escaped)
                    }
                    if (result.length > 1_048_576) throw RuleParseException(2)
                }
                else -> result.append(value)
            }
        }
        return null
    }

    /**
     * Fails on a missing array, a size outside 1..maxLength, or any non-string element.
     */
    fun readStringArray(array: JSONArray?, maxLength: Int): ArrayList<String> {
        array ?: throw RuleParseException(2)
        if (array.length() !in 1..maxLength) throw RuleParseException(2)
        return (0 until array.length()).mapTo(ArrayList(array.length())) {
            (array.opt(it) as? String) ?: throw RuleParseException(2)
        }
    }

    /**
     * Moves the cursor past whitespace, one comma and the whitespace after it; with no comma the
     * cursor stays at the first non-space character and false is returned.
     */
    fun skipSeparator(position: Ref.IntRef, text: String): Boolean {
        while (position.element < text.length && text[position.element].isWhitespace()) position.element += 1
        if (text.getOrNull(position.element) != ',') return false
        do {
            position.element += 1
        } while (position.element < text.length && text[position.element].isWhitespace())
        return true
    }

    /**
     * Reads only unsigned digits; no digits, or a number too large for Int, gives null with the
     * cursor left after the digits read.
     */
    fun readInteger(position: Ref.IntRef, text: String): Int? {
        val start = position.element
        while (position.element < text.length && text[position.element].isDigit()) position.element += 1
        return text.substring(start, position.element).toIntOrNull()
    }

    /**
     * Numeric entities decode in hex or decimal, so "&#x41;" and "&#65;" both give 'A'; only five
     * named entities are known and any other is returned unchanged.
     */
    private fun decodeHtmlEntity(match: MatchResult): CharSequence {
        val entity = match.value
        val code = when {
            entity.startsWith("&#x", ignoreCase = true) -> entity.substring(3).removeSuffix(";").toIntOrNull(16)
            entity.startsWith("&#") -> entity.substring(2).removeSuffix(";").toIntOrNull()
            else -> null
        }
        // toChar keeps the low 16 bits of the code.
        if (code != null) return code.toChar().toString()
        return when (entity) {
            "&amp;" -> "&"
            "&quot;" -> "\""
            "&apos;" -> "'"
            "&lt;" -> "<"
            "&gt;" -> ">"
            else -> entity
        }
    }
}
