/*
 * Small list helpers: splitUrls splits a channel's url field, which may carry several stream
 * URLs, into the single URLs (separated by line breaks, commas, semicolons, '|' or spaces, each
 * piece trimmed); singletonOf makes an unmodifiable one-item list.
 */
package app.util

object CloseableUtils {
    @JvmStatic
    fun splitUrls(value: String?): List<String> =
        value.orEmpty().split('\n', '\r', ',', ';', '|', ' ', '\t').map { it.trim() }

    @JvmStatic
    fun <T> singletonOf(item: T): List<T> = java.util.Collections.singletonList(item)
}
