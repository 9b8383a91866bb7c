/*
 * Builds a coroutine block that requests the no_ads flag with a fresh random UUID on every run and
 * returns the repository's result.
 */
package app.playback

import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal fun noAdsFlagCoroutine(): suspend CoroutineScope.() -> Any? = {
    RemoteRepository.requestFlag(
        "no_ads",
        UUID.randomUUID().toString(),
    )
}
