/*
 * A preparation that cannot go on: the server's message and HTTP status when a fetch failed (-1
 * when there was no answer), or noPlayableSource when nothing playable is left. PlaybackLoader.onFailed
 * picks the user's message and whether to report from these fields.
 */
package app.playback

class PlaybackPreparationException(
    val errorMessage: String = "",
    val status: Int = -1,
    val noPlayableSource: Boolean = false,
) : Exception(errorMessage.ifBlank { if (noPlayableSource) "no playable source" else "status $status" })
