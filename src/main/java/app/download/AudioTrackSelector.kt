/*
 * Chooses one audio rendition from attribute maps read by the keys LANGUAGE, NAME and DEFAULT. A
 * requested label is split into words and mapped through alias lists to a canonical code. Tracks
 * then match by their language prefix or by words in their name. A label matching no alias falls
 * back to exact word-set equality. A lone track is returned unless its language contradicts a
 * recognised request.
 */
package app.download

import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern

abstract class AudioTrackSelector {

    companion object {
        /**
         * The aliases mix ISO codes, English names and Arabic labels. Keys are tried in map order,
         * so the first key with any alias among the request's words wins.
         */
        val LANGUAGE_ALIASES = mapOf(
            "ar" to listOf("ar", "ara", "arabic", "عربي", "عربية", "العربية"),
            "en" to listOf("en", "eng", "english", "إنجليزي", "انجليزي"),
            "fr" to listOf("fr", "fra", "fre", "french", "فرنسي"),
            "ja" to listOf("ja", "jpn", "japanese", "ياباني"),
            "ko" to listOf("ko", "kor", "korean", "كوري"),
            "tr" to listOf("tr", "tur", "turkish", "تركي"),
            "hi" to listOf("hi", "hin", "hindi", "هندي"),
            "es" to listOf("es", "spa", "spanish", "إسباني", "اسباني"),
            "zh" to listOf("zh", "zho", "chi", "chinese", "صيني"),
        )

        /**
         * With a blank [language], picks the DEFAULT=YES track or else the first one; otherwise
         * picks the first track matching the requested language.
         * @throws IOException when no track matches the requested language.
         */
        @Throws(IOException::class)
        fun selectTrack(language: String, tracks: ArrayList<Map<String, String>>): Map<String, String>? {
            // An empty list yields null rather than an exception, even when a language is
            // requested.
            if (tracks.isEmpty()) return null

            if (language.isBlank()) {
                return tracks.firstOrNull { track -> track["DEFAULT"] == "YES" } ?: tracks.first()
            }

            // For example, "English (US)" becomes {english, us}, which maps to en.
            val requested = splitWords(language)
            val matchedLanguage = LANGUAGE_ALIASES.entries.firstOrNull { (_, aliases) ->
                aliases.any { alias -> requested.contains(alias) }
            }?.key

            if (tracks.size == 1) {
                val track = tracks.single()
                // The region suffix is dropped, so "en-US" becomes "en".
                val trackLanguage = track["LANGUAGE"].orEmpty().lowercase(Locale.ROOT).substringBefore('-')
                // A single track with no language, or a request matching no alias, is accepted as
                // is.
                if (
                    matchedLanguage != null &&
                    trackLanguage.isNotBlank() &&
                    trackLanguage !in LANGUAGE_ALIASES.getValue(matchedLanguage)
                ) {
                    throw IOException("download_audio_unavailable")
                }
                return track
            }

            val candidates = (if (matchedLanguage != null) {
                tracks.filter { track ->
                    val aliases = LANGUAGE_ALIASES.getValue(matchedLanguage)
                    // A missing LANGUAGE gives null, which is never in the alias list, so the NAME
                    // words decide.
                    val trackLanguage = track["LANGUAGE"]?.lowercase(Locale.ROOT)?.substringBefore('-')
                    trackLanguage in aliases || splitWords(track["NAME"].orEmpty()).any { it in aliases }
                }
            } else {
                // Without a known alias, the words must be equal as whole sets. For example,
                // "Director Commentary" matches a NAME of "director-commentary" but not one of
                // "Director Commentary 2".
                tracks.filter { track ->
                    splitWords(track["NAME"].orEmpty()) == requested ||
                        splitWords(track["LANGUAGE"].orEmpty()) == requested
                }
            })

            // The first match in the original track order wins.
            return candidates.firstOrNull() ?: throw IOException("download_audio_unavailable")
        }

        /** Splits a label into lower-case words of letters and digits. */
        fun splitWords(value: String): Set<String> {
            // The label is split on runs of anything that is not a letter or digit, so "pt-BR"
            // gives {pt, br}.
            val words = value.lowercase(Locale.ROOT)
                .split(Pattern.compile("[^\\p{L}\\p{N}]+"))
                .filter(String::isNotEmpty)
            return words.toSet()
        }

    }

}
