/*
 * Packs many small single-argument functions into one Function1, with the constructor's selector
 * choosing which body runs. Each branch casts its argument to the type it expects, so passing the
 * wrong type throws ClassCastException. The branches cover regex-match transforms, HTML entity
 * decoding, byte-to-hex formatting, key and sort-field extraction, exception cause lookup, and
 * download cancellation. Any selector above 28 falls through to returning a File's parent.
 * Not kept (nothing builds it): selector 17, another version's cancel through DownloadService.activeTransfers, transferKey and DownloadEvent, which no file holds.
 */
package app.extractor

import app.diagnostics.StackFrame
import app.download.Asset
import app.download.CandidateHasher
import app.download.DownloadCandidate
import app.download.DownloadItem
import app.download.Playlist
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.regex.Pattern

class LambdaDispatcher(val selector: Int) : kotlin.jvm.functions.Function1<Any?, Any?> {

    override fun invoke(v: Any?): Any? {
        when (selector) {
            0 -> return (v as MatchResult).groupValues[1]
            1 -> {
                val m = v as MatchResult
                return when (m.value) {
                    "&lt;" -> "<"
                    "&gt;" -> ">"
                    "&amp;" -> "&"
                    "&quot;" -> "\""
                    "&apos;" -> "'"
                    else -> {
                        // Hex and decimal forms are parsed separately; for example "&#x41;" and
                        // "&#65;" both become "A". Invalid code points and surrogates leave the
                        // entity text unchanged.
                        val cp = if (m.value.startsWith("&#x")) m.value.substring(3, m.value.length - 1).toIntOrNull(16) else m.value.substring(2, m.value.length - 1).toIntOrNull()
                        if (cp == null || !Character.isValidCodePoint(cp) || cp in 0xD800..0xDFFF) m.value else String(Character.toChars(cp))
                    }
                }
            }
            // Masking gives two unsigned hex digits, so byte -1 becomes "ff"; the unmasked Byte
            // branches format the same way.
            2 -> return "%02x".format((v as Byte).toInt() and 0xff)
            3 -> {
                val (k, value) = v as Map.Entry<*, *>
                return "$k=$value"
            }
            4 -> return "%02x".format((v as Byte).toInt() and 0xff)
            5 -> return (v as StackFrame).name
            6 -> {
                val t = v as Throwable
                // Returns null when there is no cause or the cause is the throwable itself.
                return t.cause.takeIf { it != null && it !== t }
            }
            7 -> return "%02x".format(v as Byte)
            8 -> {
                val p = (v as MatchResult).groupValues[1].toInt()
                    // Group 1 must be digits or toInt throws. Values in the range produce "",
                    // which removes the match, and all others keep it.
                    return if (p in 144..8640) "" else v.value
            }
            // Uppercases the match and strips all whitespace, so "ab c" becomes "ABC".
            9 -> return Pattern.compile("\\s+")
                        .matcher((v as MatchResult).value.uppercase(Locale.ROOT))
                        .replaceAll("")
            10 -> return (v as Throwable).cause
            11 -> return "%02x".format(v as Byte)
            12 -> return CandidateHasher.computeCandidateHash((v as DownloadCandidate).mediaUrl, v.headers)
            13 -> return "%02x".format(v as Byte)
            // The Pair components are returned as Comparable so they can serve as sort keys.
            14 -> return (v as Pair<*, *>).first as Comparable<Any>
            15 -> return (v as Pair<*, *>).second as Comparable<Any>
            16 -> return "%02x".format(v as Byte)
            18 -> return "%02x".format(v as Byte)
            // Joins URL and range with '|', so the same URL with different ranges gives different
            // keys.
            19 -> return (v as Asset).url + "|" + v.range
            20 -> return "%02x".format(v as Byte)
            21 -> {
                v as HttpURLConnection
                return Unit
            }
            22 -> return (v as Playlist).body
            23 -> return "%02x".format(v as Byte)
            24 -> return (v as String).trim()
            25 -> return (v as String).isNotEmpty()
            // True only when group 1 is none of these media types.
            26 -> return (v as MatchResult).groupValues[1] !in listOf("AUDIO", "SUBTITLES", "CLOSED-CAPTIONS", "VIDEO")
            27 -> return (v as MatchResult).value
            28 -> {
                (v as HttpURLConnection).requestMethod = "HEAD"
                return Unit
            }
            else -> return (v as File).parentFile
        }
    }
}
