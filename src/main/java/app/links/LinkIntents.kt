/*
 * Intents for links tapped in text: a web address opens in whatever app handles it.
 */
package app.links

import android.content.Context
import android.content.Intent
import android.net.Uri

object LinkIntents {
    /** A view intent for an http(s) address with a host; null for anything else. */
    fun forUrl(context: Context, url: String): Intent? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in listOf("http", "https") || uri.host.isNullOrBlank()) return null
        return Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    }
}
