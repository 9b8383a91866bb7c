/*
 * Suspends on the loader's repo() call and returns its result unchanged.
 */
package app.playback

class PlaybackResumeCoroutine(
    private val sources: PlaybackLoader
) {
    suspend fun run(): Any? = sources.repo()
}
