/*
 * Serves two JSON fixtures, channels and matches, through TestApi and reads them back through
 * RemoteRepository as channel pages, facets, match days, match detail and live engagement counts.
 * Each test starts a fresh server over the same fixtures. Channel a appears in both the page tests
 * and the merge test: it shares its title with channel c, which sits in another directory. Because
 * of that, withDirectorySources can add c's stream to a.
 */
package com.garvenix.orgs.data.remote

import api.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** The channel directory's pages and filters, and a match's detail, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = android.app.Application::class)
class LiveDirectoryTest {

    private lateinit var server: ApiServer

    /**
     * a and b sit in the tv directory with one category and one country each; c sits in the
     * emperor directory under the same title as a.
     */
    private val channels = """[
      {"id": "a", "directory": "tv", "title": "Sport A", "categories": [{"id": 1, "title": "Sports"}], "countries": [{"id": "eg", "code": "EG", "title": "Egypt"}], "sources": [{"id": 1, "url": "http://127.0.0.1/a"}]},
      {"id": "b", "directory": "tv", "title": "News B", "categories": [{"id": 2, "title": "News"}], "countries": [{"id": "sa", "code": "SA", "title": "Saudi Arabia"}]},
      {"id": "c", "directory": "emperor", "title": "Sport A", "sources": [{"id": 2, "url": "http://127.0.0.1/c"}]}
    ]"""

    /**
     * m1 is on day 0, live, with one goal, one statistic and one server; m2 is on day 2 and has
     * none of these.
     */
    private val matches = """[
      {"id": "m1", "key": "k1", "title": "X × Y", "competition": "Cup", "competition_id": "cup", "day": 0, "live": true,
       "events": [{"minute": "9", "type": "Goal", "player": "P"}], "statistics": [{"name": "Shots", "home": "3", "away": "1"}],
       "servers": [{"name": "S1", "url": "http://127.0.0.1/m1", "quality": "HD"}], "primary_provider": "tv"},
      {"id": "m2", "key": "k2", "title": "Z × W", "competition": "Cup", "competition_id": "cup", "day": 2}
    ]"""

    @Before
    fun setUp() {
        server = TestApi.start(mapOf("channels.json" to channels, "matches.json" to matches))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun channelPageFiltersByCategoryAndCountry() = runBlocking {
        // The "all" category with no country, at offset 0, returns only the tv directory's two
        // channels; nextOffset is null because both fit on one page.
        val all = RemoteRepository.fetchChannelPage("tv", "all", null, 0)
        assertTrue(all.ok)
        assertEquals(listOf("a", "b"), all.items.map { it.id })
        assertNull(all.nextOffset)
        // Category and country facets come from the listed channels, in the order of those
        // channels.
        assertEquals(listOf("Sports", "News"), all.categories.map { it.label })
        assertEquals(listOf("EG", "SA"), all.countries.map { it.code })
        // The directory's category keys: a facet word or a category id.
        assertEquals(listOf("a"), RemoteRepository.fetchChannelPage("tv", "facet:sports", null, 0).items.map { it.id })
        // The category:2 key picks the News channel b.
        assertEquals(listOf("b"), RemoteRepository.fetchChannelPage("tv", "category:2", null, 0).items.map { it.id })
        // The country filter takes the lowercase country id "sa", not the code "SA".
        assertEquals(listOf("b"), RemoteRepository.fetchChannelPage("tv", null, "sa", 0).items.map { it.id })
        // Category and country filters combine: no channel is both Sports and Saudi, so the page
        // is empty.
        assertTrue(RemoteRepository.fetchChannelPage("tv", "facet:sports", "sa", 0).items.isEmpty())
        // Another source's channel of the same title adds its streams.
        val merged = RemoteRepository.withDirectorySources(all.items.first())
        // a's own stream comes first, then the stream of c, which has the same title.
        assertEquals(listOf("http://127.0.0.1/a", "http://127.0.0.1/c"), merged.sources.map { it.url })
    }

    @Test
    fun matchDaysAndDetail() = runBlocking {
        // Day 0 holds only m1; m1 is live, and its Cup league counts one match.
        val today = RemoteRepository.fetchFootballDays("football", 0, "0", "1")!!
        assertEquals(listOf("m1"), today.items.map { it.id })
        assertEquals(listOf("m1"), today.live.map { it.id })
        assertEquals(1, today.leagues.single().count)
        // With these arguments, both fixtures come back: m1 (day 0) and m2 (day 2).
        assertEquals(2, RemoteRepository.fetchFootballDays("football", 1, "1", "1")!!.items.size)

        // The second argument is passed empty; the detail is read from the m1 fixture.
        val detail = RemoteRepository.fetchMatchDetail("m1", "")!!
        assertTrue(detail.readSucceeded)
        assertEquals("X × Y", detail.match!!.title)
        assertEquals("HD", detail.nativeServers.single().quality)
        assertEquals("tv", detail.primaryProvider)
        assertTrue(detail.events.single().isGoal)
        // An unknown match id gives null rather than an empty detail.
        assertNull(RemoteRepository.fetchMatchDetail("missing", ""))
        // m2 has no servers, so its detail lists no native servers.
        assertFalse(RemoteRepository.fetchMatchDetail("m2", "")!!.nativeServers.isNotEmpty())
    }

    @Test
    fun engagementAndReactionsFollowTheSession() = runBlocking {
        // Clears any session left by an earlier test, so counts are keyed only by the ids passed
        // here.
        RemoteRepository.setSessionKey("")
        // A heartbeat for the session s1 makes one viewer; leaving with the same s1 drops it back
        // to zero.
        assertEquals(1, RemoteRepository.updateVideoEngagement("k1", "heartbeat", "s1")!!.viewers)
        val loved = RemoteRepository.toggleVideoReaction("k1", "love", "r1")!!
        // The toggle result carries the per-reaction counts and the caller's own reaction.
        assertEquals(1, loved.counts["love"])
        assertEquals("love", loved.mine)
        // The same reaction again takes it back.
        assertEquals(0, RemoteRepository.toggleVideoReaction("k1", "love", "r2")!!.total)
        assertEquals(0, RemoteRepository.updateVideoEngagement("k1", "leave", "s1")!!.viewers)
    }
}
