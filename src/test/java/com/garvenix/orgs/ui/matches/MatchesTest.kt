/*
 * Runs the matches tab inside the main screen, the same fragment in a bare host activity, and the
 * single-match screen under Robolectric, with TestApi serving a matches file and a channels file.
 * A second, local HttpServer answers paths ending in .wav with a generated WAV and every other
 * path with 404, so a match's first broadcast server fails and its second plays. setUp starts the
 * media server first because its port goes into the match data, and keeps the file map so a test
 * can restart the API. Every activity built is added to controllers, which tearDown ends before
 * both servers stop.
 */
package com.garvenix.orgs.ui.matches

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import api.ApiServer
import app.matches.actions.MatchListFragment
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.AppStart
import testing.TestApi

/** The match list by day and one match's screen, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MatchesTest {
    private lateinit var server: ApiServer
    private lateinit var media: HttpServer
    private lateinit var files: Map<String, String>
    private val controllers = ArrayList<ActivityController<*>>()

    /**
     * The stream base is a parameter because the media server's port is known only once it is
     * bound. m1 is live on day 0 with two servers, the first on a path answered with 404; m2 is on
     * day 1; m3 is on day 0 and finished.
     */
    private fun matches(stream: String) = """[
      {"id": "m1", "key": "k1", "title": "X × Y", "competition": "Cup", "competition_id": "cup", "day": 0, "live": true,
       "channel": "a", "events": [{"minute": "9", "type": "Goal", "player": "Pele"}],
       "lineups": {"home": [{"number": "10", "name": "Pele"}], "away": [{"number": "1", "name": "Yashin"}]},
       "statistics": [{"name": "Shots", "home": "3", "away": "1"}],
       "servers": [{"name": "S1", "url": "$stream/missing", "quality": "HD"}, {"name": "S2", "url": "$stream/m1.wav", "quality": "SD"}]},
      {"id": "m2", "key": "k2", "title": "Z × W", "competition": "League", "competition_id": "lg", "day": 1},
      {"id": "m3", "key": "k3", "title": "P × Q", "competition": "Cup", "competition_id": "cup", "day": 0, "status": "finished"}
    ]"""

    @Before
    fun setUp() {
        val wav = wav()
        // Port 0 lets the system pick a free port, read back later through media.address.port.
        media = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        media.createContext("/") { ex ->
            if (ex.requestURI.path.endsWith(".wav")) {
                ex.responseHeaders.add("Content-Type", "audio/wav")
                // The exact length is sent ahead, and use closes the body stream, which ends the
                // exchange.
                ex.sendResponseHeaders(200, wav.size.toLong())
                ex.responseBody.use { it.write(wav) }
            } else {
                // A length of -1 tells HttpServer no body follows, so the 404 carries headers
                // only.
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        media.start()
        val channels = """[{"id": "a", "directory": "tv", "type": "tv", "title": "Sport A"}]"""
        files = mapOf("matches.json" to matches("http://127.0.0.1:${media.address.port}"), "channels.json" to channels)
        server = TestApi.start(files)
        AppStart.prepare()
    }

    @After
    fun tearDown() {
        // Each controller is taken through pause, stop and destroy so no screen keeps running into
        // the next test.
        controllers.forEach { it.pause().stop().destroy() }
        server.stop()
        media.stop(0)
    }

    /**
     * Polls for up to 15 seconds and fails through check with "timed out". Each round advances the
     * main looper's clock by 50 ms, then sleeps 10 ms of real time so work on other threads can
     * land.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The player's clock moves only as the main looper's does.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** The main screen, started, with its matches tab picked. */
    private fun matchesTab(): MainActivity {
        val host = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().also { controllers += it }.get()
        waitFor { host.startupContinued }
        // The tab is picked by clicking sixthItem and its fragment is looked up at index 5; the
        // wait ends once that fragment has a view.
        host.binding.sixthItem.performClick()
        waitFor { host.getFragment(5)?.view != null }
        return host
    }

    /** Lays the tab out on a 1080 x 1920 screen. */
    private fun layOut(fragment: MatchListFragment) = fragment.requireView().run {
        // EXACTLY specs give every view a real size, which shown needs because it keeps only views
        // wider than 0.
        measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** The shown view of the matches tab that reads exactly [words]. */
    private fun shown(fragment: MatchListFragment, words: String): TextView =
        ArrayList<android.view.View>().also { fragment.requireView().findViewsWithText(it, words, android.view.View.FIND_VIEWS_WITH_TEXT) }
            .filterIsInstance<TextView>().single { it.text.toString() == words && it.isShown && it.width > 0 }

    @Test
    @Config(application = com.garvenix.orgs.GarveNixApp::class)
    fun listsTheMatchesOfEachDayAndOpensOne() {
        val host = matchesTab()
        waitFor { (host.getFragment(5) as? MatchListFragment)?.allMatches?.isNotEmpty() == true }
        val fragment = host.getFragment(5) as MatchListFragment
        // Day 0 is shown first, so m1 and m3 are listed and m2, on day 1, is not.
        assertEquals(listOf("m1", "m3"), fragment.allMatches.map { it.id })
        // The day tabs, tapped by their words, each in its share of the row; the picked one is marked.
        layOut(fragment)
        shown(fragment, "Tomorrow").performClick()
        waitFor { fragment.allMatches.map { it.id } == listOf("m2") }
        // Leagues are keyed by competition_id, so day 1's only match gives the single key lg.
        assertEquals(listOf("lg"), fragment.leagues.map { it.key })
        assertTrue(shown(fragment, "Tomorrow").isSelected && !shown(fragment, "Today").isSelected)

        shown(fragment, "Today").performClick()
        waitFor { fragment.allMatches.map { it.id } == listOf("m1", "m3") }
        val rail = fragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(com.garvenix.orgs.R.id.match_rail)!!
        // The plain ints given to measure carry no mode bits, which MeasureSpec reads as
        // UNSPECIFIED with sizes 1080 and 1920; the layout then gives the rail rows with holders
        // to click.
        rail.measure(1080, 1920); rail.layout(0, 0, 1080, 1920)
        // Row 0 is the live section's header, row 1 the live match.
        rail.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(host).nextStartedActivity
        assertEquals(MatchActivity::class.java.name, started.component!!.className)
        assertEquals("m1", started.getStringExtra("match_id"))
    }

    @Test
    @Config(application = com.garvenix.orgs.GarveNixApp::class)
    fun tomorrowsMatchesAreNotCountedLive() {
        val host = matchesTab()
        // matchesTab already waited for this fragment's view, so it can be cast at once; only its
        // matches still need waiting for.
        val fragment = host.getFragment(5) as MatchListFragment
        waitFor { fragment.allMatches.isNotEmpty() }
        layOut(fragment)
        shown(fragment, "Tomorrow").performClick()
        waitFor { fragment.allMatches.map { it.id } == listOf("m2") }
        // m2 has not started, so the tab's label counts no live match.
        assertEquals(host.getString(com.garvenix.orgs.R.string.shell_tab_matches), (host.binding.sixthItem.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun showsTheMatchAndPlaysItsBroadcast() {
        val intent = MatchActivity.newIntent(RuntimeEnvironment.getApplication(), Match(id = "m1", key = "k1"))
        val controller = Robolectric.buildActivity(MatchActivity::class.java, intent).setup().also { controllers += it }
        val activity = controller.get()
        // The wait is on page 3 having children; pages 1 to 3 are then read as the texts of their
        // TextView children.
        waitFor { activity.binding.pages[3].childCount > 0 }
        fun page(i: Int) = (0 until activity.binding.pages[i].childCount).map { (activity.binding.pages[i].getChildAt(it) as TextView).text.toString() }
        assertTrue(page(1).single().contains("Pele"))
        // The lineup page lists home, then a dash row, then away, each line as number and name.
        assertEquals(listOf("10 Pele", "—", "1 Yashin"), page(2))
        // Statistics read home value, name and away value, with two spaces between each.
        assertEquals(listOf("3  Shots  1"), page(3))
        waitFor { activity.channel != null }
        // The match's engagement (its viewers and reactions) reaches the presenter.
        waitFor { activity.presentation.engagement != null }
        // The first server fails, so the screen moves on to the second one.
        waitFor { activity.serverIndex == 1 && activity.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        // The match's channel opens its live screen.
        activity.binding.pages[0].getChildAt(activity.binding.pages[0].childCount - 1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChannelActivity::class.java.name, started.component!!.className)
        assertEquals("a", started.getStringExtra("channel_id"))
    }

    @Test
    @Config(application = com.garvenix.orgs.GarveNixApp::class)
    fun aFailingServerShowsTheErrorWithWordsAndItsRetryLoadsTheDay() {
        // Stopped before the tab opens, so the tab's first load fails and match_error shows.
        server.stop()
        val host = matchesTab()
        val fragment = host.getFragment(5) as MatchListFragment
        val error = fragment.requireView().findViewById<android.view.View>(com.garvenix.orgs.R.id.match_error)!!
        waitFor { error.isShown }
        layOut(fragment)
        shown(fragment, host.getString(com.garvenix.orgs.R.string.msg_failed_refresh))
        // The server answers again: the retry loads the day in the error's place.
        server = TestApi.start(files)
        shown(fragment, host.getString(com.garvenix.orgs.R.string.retry)).performClick()
        waitFor { fragment.allMatches.map { it.id } == listOf("m1", "m3") }
        assertTrue(!error.isShown)
    }

    @Test
    fun aCollapsedLeagueKeepsOnlyItsHeaderAndIsRemembered() {
        // A bare AppCompatActivity, under this class's plain Application, shows the fragment
        // loading on its own, outside the main screen; commitNow attaches it before the wait.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { controllers += it }.get()
        val fragment = MatchListFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // With no day picked, the list holds day 0's two matches, m1 and m3.
        waitFor { fragment.allMatches.size == 2 }
        val rail = fragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(com.garvenix.orgs.R.id.match_rail)!!
        // The live section (header, m1), then the finished Cup section (header, m3).
        assertEquals(4, rail.adapter!!.itemCount)
        rail.measure(1080, 1920); rail.layout(0, 0, 1080, 1920)
        // Position 2 is the Cup header; collapsing hides m3, so the count drops from 4 to 3, and
        // the competition name Cup is stored in the collapsed set of the sd_match_ui preferences.
        rail.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(3, rail.adapter!!.itemCount)
        assertEquals(setOf("Cup"), host.getSharedPreferences("sd_match_ui", 0).getStringSet("collapsed", null))
    }

    @Test
    fun aMatchTheServerDoesNotKnowOffersARetry() {
        // nope is not in matches.json, so the screen gets no servers and builds no player.
        val intent = MatchActivity.newIntent(RuntimeEnvironment.getApplication(), Match(id = "nope"))
        val activity = Robolectric.buildActivity(MatchActivity::class.java, intent).setup().also { controllers += it }.get()
        waitFor { activity.retryAllowed }
        assertTrue(activity.servers.isEmpty())
        assertTrue(activity.player == null)
        // The player's close picture reads "Close" under it; its cell closes the screen.
        val close = (activity.binding.detailsSource.backButton.parent as android.view.ViewGroup)
        assertEquals("Close", (close.getChildAt(1) as TextView).text.toString())
        assertTrue(close.isShown)
        close.performClick()
        assertTrue(activity.isFinishing)
    }

    /** Two seconds of mono 8 kHz 16-bit PCM silence. */
    private fun wav(): ByteArray {
        // 8 000 samples per second times 2 bytes per sample times 2 seconds gives 32 000 bytes,
        // all zero, and zero samples are silence.
        val data = ByteArray(8000 * 2 * 2)
        // The 44-byte RIFF header is little-endian as WAV requires: RIFF size 36 plus the data
        // length, a 16-byte fmt chunk with PCM format 1, one channel, 8 000 Hz, 16 000 bytes per
        // second, 2-byte frames and 16 bits, then the data chunk's length.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(data.size)
        return ByteArrayOutputStream().apply { write(header.array()); write(data) }.toByteArray()
    }
}
