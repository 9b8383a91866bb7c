/*
 * Registers a source through the repository's source with the URI and input event.
 */
package app.events

import android.net.Uri
import android.view.InputEvent

suspend fun Repository.handleInputCoroutine(uri: Uri, data: InputEvent) {
    source.registerSource(uri, data)
}
