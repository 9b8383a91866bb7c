/*
 * Registers the given URI as a trigger through the repository's source.
 */
package app.events

import android.net.Uri

suspend fun Repository.openUriCoroutine(uri: Uri) {
    source.registerTrigger(uri)
}
