/*
 * Text checks the screens share (blank tests, trimming, a length cap) and the language the app
 * shows, read from LocalizedStrings. Called from Kotlin and Java alike, hence the static members.
 */
package app.search

import app.library.LocalizedStrings

object StringUtils {

    /** The chosen language code ("ar" unless the user picked another). */
    @JvmStatic
    val language: String get() = LocalizedStrings.language

    /** A string of the chosen language. */
    @JvmStatic
    fun getLocalizedString(resId: Int): String = LocalizedStrings.getString(resId)

    /** Null, empty and whitespace-only text all count as blank. */
    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    @JvmStatic
    fun isBlankOrNull(text: CharSequence?): Boolean = text.isNullOrBlank()

    @JvmStatic
    fun contains(text: CharSequence, char: Char): Boolean = text.indexOf(char) >= 0

    /** The text without leading and trailing whitespace; null gives "". */
    @JvmStatic
    fun trim(text: CharSequence?): CharSequence = text?.trim() ?: ""

    /** At most [limit] characters of [text]. */
    @JvmStatic
    fun truncate(limit: Int, text: String): String = text.take(limit)
}
