/*
 * The detail screen's load generations: each request takes a new generation as its token, and a
 * result counts only while its token is still the newest.
 */
package detail

class LoadState {
    var generation: Long = 0L
    var loading: Boolean = false
    var ready: Boolean = false
    var posterReady: Boolean = false
    var backdropReady: Boolean = false
    var extrasReady: Boolean = false
    var failed: Boolean = false

    fun isCurrent(token: Long): Boolean = token == generation

    /** Marks the poster (or, with poster false, the backdrop) image of the load [token] as done. */
    fun markImageLoaded(token: Long, poster: Boolean) {
        if (!isCurrent(token)) return
        if (poster) posterReady = true else backdropReady = true
    }
}

enum class DetailScreenState { INITIAL_LOADING, READY, ERROR }

/** Where an episode sits: its season's index and its row in that season's shown order. */
data class EpisodePosition(val seasonIndex: Int, val episodeIndex: Int)

/** One episode row with its 1-based number in the season: app.detail.EpisodeRow. */
typealias EpisodeItem = app.detail.EpisodeRow
