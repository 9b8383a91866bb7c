/*
 * Runs on the plain JVM and checks RouteUtils.parseRoute against payload maps and
 * PendingRows.filterRecent against lists of taps.
 */
package app.notifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A push payload's route and its stored taps are checked before anything is opened or kept. */
class NotificationRouteTest {
    @Test
    fun seriesRouteKeepsEpisodeAndBadEpisodeDropsTheTarget() {
        // An "episode" route maps to SERIES with both the post id and the episode id.
        val target = RouteUtils.parseRoute(mapOf("route_type" to "episode", "post_id" to "s1", "episode_id" to "e2"))
        assertEquals(NotificationTarget(NotificationSource.SERIES, "s1", "e2"), target)
        // An episode id that starts with a dot makes the whole result null, not only the episode.
        assertNull(RouteUtils.parseRoute(mapOf("route_type" to "series", "post_id" to "s1", "episode_id" to ".bad")))
    }

    @Test
    fun externalRouteNeedsHttps() {
        // A plain http link gives null.
        assertNull(RouteUtils.parseRoute(mapOf("route_type" to "external", "url" to "http://example.com/a")))
    }

    @Test
    fun tapsInTheFutureOrOlderThanAWeekAreDroppedAndNoncesKeptOnce() {
        val now = 1_000_000_000L
        val campaign = "sdn_" + "a".repeat(32)
        val dest = "b".repeat(64)
        fun tap(at: Long, nonce: String) = NotificationTap(at, nonce, campaign, dest)
        val n1 = "1".repeat(32)
        val n2 = "2".repeat(32)
        // Of the four taps, one is 1 ms in the future and one is 1 ms past 604,800,000 ms, which
        // is seven days. The tap at now - 5 repeats nonce n1, so it is dropped even though it is
        // newer than the first listed tap.
        val kept = PendingRows.filterRecent(
            now,
            listOf(tap(now - 10, n1), tap(now - 5, n1), tap(now + 1, n2), tap(now - 604_800_001L, n2)),
        )
        assertEquals(listOf(tap(now - 10, n1)), kept)
    }
}
