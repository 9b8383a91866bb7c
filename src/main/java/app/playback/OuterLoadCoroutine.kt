/*
 * Builds a suspend lambda; nothing runs until a coroutine invokes it, and it yields whatever
 * fetchPlayableStreams returns.
 */
package app.playback

import app.panel.PlaybackSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the session's stream fetch on the IO dispatcher.
internal fun PlaybackSession.fetchOnIo(): suspend CoroutineScope.() -> Any? = {
    withContext(Dispatchers.IO) {
        fetchPlayableStreams()
    }
}
