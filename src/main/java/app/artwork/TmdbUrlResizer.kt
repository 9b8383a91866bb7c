/*
 * Rewrites a TMDB image URL's size segment to the smallest standard width covering the request,
 * for portrait-shaped requests only. Any other URL or shape is returned unchanged.
 */
package app.artwork

internal object TmdbUrlResizer {
    private val tmdbPattern = Regex("^(https://image\\.tmdb\\.org/t/p/)(w[0-9]+|original)(/[^?#]+)$")

    fun resizeTmdbUrl(width: Int, height: Int, url: String): String {
        if (width <= 0 || height <= 0) return url
        val match = tmdbPattern.find(url) ?: return url

        val aspectRatio = width.toDouble() / height.toDouble()
        // A 300×450 request has a ratio of 0.667 and passes; a square 1.0 request keeps the
        // original URL.
        if (aspectRatio !in 0.55..0.80) return url

        val currentWidth = match.groupValues[2].removePrefix("w").toIntOrNull() ?: Int.MAX_VALUE
        val sizes = intArrayOf(185, 342, 500, 780)
        // For width 300 the first fitting size is 342, so a w500 URL becomes w342, while
        // "original" (treated as Int.MAX_VALUE) is always reduced; a width over 780 keeps the URL
        // as is.
        val requestedWidth = sizes.firstOrNull { it >= width } ?: return url
        if (requestedWidth >= currentWidth) return url

        return match.groupValues[1] + "w$requestedWidth" + match.groupValues[3]
    }
}
