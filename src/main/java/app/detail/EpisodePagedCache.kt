/*
 * Caches pages of 20 episodes keyed by their start offset and checks that every accepted page is
 * consistent with the others. addPage accepts a page only if it answers the current
 * requestedOffset and matches the total and revision of the pages already stored. getEpisode and
 * indexOfEpisode translate between absolute positions and page slots. copy rebuilds the whole
 * sequence reversed.
 */
package app.detail

import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.EpisodePage

private const val EPISODE_PAGE_SIZE = 20

class EpisodePagedCache {
    var total: Int = 0
    var revision: String = ""
    var requestedOffset: Int = 0
    /** Season of the pages held; set by addPage. */
    var season: Int = 0
    /** Bumped by the screen when it replaces the season's load, so older page results are dropped. */
    var generation: Int = 0
    val pages = LinkedHashMap<Int, List<Episode>>()

    fun addPage(requestOffset: Int, page: EpisodePage): Boolean {
        // Expected episode count example: total 45, offset 40 gives min(20, 5) = 5 episodes, and
        // offset 60 expects 0. Any rejection leaves the cache unchanged.
        if (requestOffset != requestedOffset ||
            page.offset < 0 ||
            page.offset % EPISODE_PAGE_SIZE != 0 ||
            page.size != EPISODE_PAGE_SIZE ||
            page.total < 0 ||
            page.episodes.size != minOf(EPISODE_PAGE_SIZE, (page.total - page.offset).coerceAtLeast(0)) ||
            page.episodes.any { it.id.isBlank() } ||
            page.episodes.map { it.id }.distinct().size != page.episodes.size
        ) {
            return false
        }
        if (pages.isNotEmpty() && (revision != page.revision || total != page.total)) return false
        total = page.total
        revision = page.revision
        season = page.season
        // A page at an offset that is already stored replaces the old one.
        pages[page.offset] = page.episodes
        return true
    }

    fun getEpisode(displayIndex: Int): Episode? {
        // Index 45 maps to start 40 and slot 5. Negative indices return null because the remainder
        // is negative.
        val start = displayIndex / EPISODE_PAGE_SIZE * EPISODE_PAGE_SIZE
        return pages[start]?.getOrNull(displayIndex % EPISODE_PAGE_SIZE)
    }

    fun indexOfEpisode(id: String): Int {
        for ((start, episodes) in pages) {
            val offset = episodes.indexOfFirst { episode -> episode.id == id }
            if (offset >= 0) return start + offset
        }
        return -1
    }

    // Builds a cache holding the episodes in reverse order; only complete pages are kept.
    fun copy(): EpisodePagedCache {
        val cache = EpisodePagedCache().also {
            it.total = total
            it.revision = revision
        }
        // With total 45, the page at 40 holds source indices 4 down to 0.
        for (start in 0 until total step EPISODE_PAGE_SIZE) {
            val expected = minOf(start + EPISODE_PAGE_SIZE, total)
            val episodes = (start until expected).mapNotNull { getEpisode(total - 1 - it) }
            if (episodes.size == expected - start) cache.pages[start] = episodes
        }
        return cache
    }
}
