/*
 * Drives the player the way a user reaches it, building MainActivity, DetailActivity and
 * PlayerActivity under Robolectric against local servers for the catalogue, audio and video. setUp
 * prepares the app and starts an API holding one two-season series and one film, with server
 * autoplay on. Each test chains screens by taking the intent the previous activity started and
 * building the next activity from it. waitFor pumps the main looper while background loads finish,
 * and tests end by pausing, stopping and destroying the player so no activity is left running.
 */
package com.garvenix.orgs.ui.player

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import api.ApiServer
import app.home.HomeFragment
import app.home.SectionRowHolder
import cast.RendererServer
import app.cast.SsdpDiscovery
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.library.CarryActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import testing.AppStart
import testing.TestApi
import testing.VideoServer
import testing.WavServer

/** The player as a user reaches it: from the main screen's poster through the detail screen's episode row. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayerFromDetailTest {
    /**
     * Episode 1, its second source and episode 3 point at this 120-second audio; `requested` is
     * read later to see which paths the player asked for.
     */
    private val media = WavServer(seconds = 120)
    /**
     * The film and episode 2 point at this 120-second video, so the play button and the cast
     * hand-over both end on its URLs.
     */
    private val video = VideoServer(seconds = 120)
    private lateinit var api: ApiServer

    /**
     * Runs before each test, so every test gets its own app preparation and a fresh API.
     */
    @Before
    fun setUp() {
        // SessionStore keeps the preference store of the process's first Application; this test's is the one the settings go to.
        AppStart.prepare()
        // The ids tie the catalogue to the assertions: "8-2" is the single-source episode most
        // tests pick by its title "Two", and "6" is the film. With autoplay on, the detail screen
        // starts the player without showing a source list first.
        api = TestApi.start(mapOf(
            "posters.json" to """[{"id":"8","type":"serie","title":"Meadow","seasons":[{"id":1,"title":"S1","episodes":[
                {"id":"8-1","number":1,"title":"One","sources":[{"url":"${media.url("/1.wav")}"},{"url":"${media.url("/1b.wav")}"}]},
                {"id":"8-2","number":2,"title":"Two","sources":[{"url":"${video.url("/2.webm")}"}]}]},
                {"id":2,"title":"S2","episodes":[{"id":"8-3","number":1,"title":"Three","sources":[{"url":"${media.url("/3.wav")}"}]}]}]},
                {"id":"6","type":"movie","title":"Harbor","sources":[{"url":"${video.url("/6.webm")}"}]}]""",
            "home.json" to """[{"id":1,"title":"New","viewType":"row","ids":["8","6"]},{"id":2,"title":"Continue","viewType":"row","itemsType":"carry"}]"""),
            mapOf("autoplay_servers" to true))
    }

    @After
    fun tearDown() {
        api.stop()
        media.stop()
        video.stop()
    }

    /**
     * Polls the condition for at most 20 s and fails with IllegalStateException "timed out" after
     * that. Each round advances the main looper 50 ms so posted and delayed UI work runs, then
     * sleeps 10 ms of real time so server and loader threads progress. Without the idle step,
     * results posted back to the main thread would never arrive.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Robolectric's audio track takes the samples at once, so a look may find the player already at the end. */
    private fun PlayerActivity.started() = player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED }

    /**
     * Robolectric lays nothing out by itself, and a RecyclerView binds no holders until it has a
     * size. Without this pass, findViewHolderForAdapterPosition would return null.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** Taps a card (the first unless told) of the home row whose items are of [itemsType]; returns the screen it starts. */
    private fun tapHomeRow(itemsType: String, main: MainActivity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get(), card: Int = 0): Intent {
        // Home sections load asynchronously; fragment 0 of the main screen is expected to be the
        // home fragment.
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.isNotEmpty() == true }
        val list = (main.getFragment(0) as HomeFragment).binding!!.recyclerView
        layout(list)
        // Only holders already bound are checked, and first throws NoSuchElementException if no
        // row has the requested itemsType.
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) }
            .filterIsInstance<SectionRowHolder>().first { it.section?.itemsType == itemsType }
        val cards = row.binding.posterList as RecyclerView
        layout(cards)
        // Cards follow the section's id order, so with ids "8","6" card 0 opens the series and
        // card 1 opens the film.
        cards.findViewHolderForAdapterPosition(card)!!.itemView.performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so a second call would see
        // a later launch, not this one.
        return shadowOf(main).nextStartedActivity
    }

    /** The view under [root] showing [text], or null. */
    private fun viewWithText(root: View, text: String): View? = when {
        // The match uses contains, not equality, so "Two" also matches "S1 · Two". The search is
        // depth-first in child order and returns the first hit.
        root is android.widget.TextView && root.text.contains(text) -> root
        root is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row of [list] that shows [text] (the clickable view around it). */
    private fun tapRow(list: RecyclerView, text: String) {
        // Layout is redone on every poll because rows can arrive after the first pass.
        waitFor { layout(list); viewWithText(list, text) != null }
        // The text view itself usually has no listener, so the walk climbs parents to the first
        // one with a click listener. first throws if no ancestor has one.
        generateSequence(viewWithText(list, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /** Opens the detail screen the intent names, taps the episode row showing [pickEpisode] and returns the player it starts. */
    private fun playerFrom(detailIntent: Intent, pickEpisode: String?) =
        Robolectric.buildActivity(DetailActivity::class.java, detailIntent).setup().get().let { detail ->
            if (pickEpisode != null) tapRow(detail.binding.rvEpisodes, pickEpisode)
            // With pickEpisode null no row is tapped, and the detail intent itself must lead to a
            // player launch, as a carry-row intent does. peek leaves the intent queued so the next
            // line can still take it.
            waitFor { shadowOf(detail).peekNextStartedActivity() != null }
            // The controller is returned rather than the activity, so callers can drive its
            // lifecycle to the end.
            Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup()
        }

    @Test
    fun playOnAFilmsDetailScreenPlaysItsSource() {
        // The film, id "6", is opened directly, without going through the home screen.
        val detail = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", "6")).setup().get()
        // The play button stays disabled until the film has loaded.
        waitFor { detail.binding.btnPlay.isEnabled }
        detail.binding.btnPlay.performClick()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup()
        waitFor { controller.get().started() }
        // The film has a single source, so the player must be on that URL.
        assertEquals(video.url("/6.webm"), controller.get().currentUrl)
        controller.get().player!!.pause()
        controller.pause().stop().destroy()
    }

    /**
     * Pauses and seeks to 60 s, half of the 120-second media, before finishing the activity. The
     * resume assertion later expects exactly this 60_000 ms.
     */
    private fun leaveMidWay(controller: org.robolectric.android.controller.ActivityController<PlayerActivity>) {
        val player = controller.get()
        waitFor { player.started() }
        player.player!!.pause()
        player.seekTo(60_000L)
        controller.pause().stop().destroy()
    }

    @Test
    fun leavingMidWayKeepsTheFilmAndTheSeriesUnderTheirOwnNamesInHistoryAndTheCarryRowWhichResumesTheEpisode() {
        // One main screen is kept for the whole test so its carry row can be checked after it
        // restarts.
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        // Card 1 is the film. Card 0 on the next line is the series, whose intent is kept and
        // opened later.
        val film = Robolectric.buildActivity(DetailActivity::class.java, tapHomeRow("poster", home.get(), card = 1)).setup().get()
        val series = tapHomeRow("poster", home.get())
        // The home screen is stopped as if left, and restarted below once both titles have been
        // watched.
        home.pause().stop()
        waitFor { film.binding.btnPlay.isEnabled }
        film.binding.btnPlay.performClick()
        // The film is played and left before the series, which makes the series the later entry.
        leaveMidWay(Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(film).nextStartedActivity).setup())
        // The episode row's single source: the player loads the series (its name, kind and seasons) first.
        leaveMidWay(playerFrom(series, pickEpisode = "Two"))
        // Back on the main screen, the carry row shows the title.
        home.restart().resume()
        tapHomeRow("carry", home.get())
        // The row's "show all" opens the whole carry list, which holds it too.
        val rows = (home.get().getFragment(0) as HomeFragment).binding!!.recyclerView
        (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it) }.filterIsInstance<SectionRowHolder>()
            .first { it.section?.itemsType == "carry" }.binding.showAllButton.performClick()
        // The show-all click starts its activity from the main screen, so the intent is taken from
        // that activity's queue.
        val all = shadowOf(home.get()).nextStartedActivity
        assertEquals(CarryActivity::class.java.name, all.component!!.className)
        val carry = Robolectric.buildActivity(CarryActivity::class.java, all).setup().get()
        // The series, left last, comes first with episode "8-2". The film's ep renders empty,
        // which leaves the trailing space after "Harbor".
        assertEquals(listOf("8 serie Meadow 8-2", "6 movie Harbor "), carry.adapter.items.map { "${it.id} ${it.type} ${it.title} ${it.ep}" })

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // History loads asynchronously, so the check polls; it holds both titles in the same order
        // as the carry list.
        waitFor { history.adapter.items.map { "${it.id} ${it.type} ${it.title}" } == listOf("8 serie Meadow", "6 movie Harbor") }

        // The default argument builds a fresh main screen, and card 0 of its carry row is the
        // series.
        val carried = tapHomeRow("carry")
        // The carry entry hands its episode to the detail screen under "prepare_episode", so no
        // episode row has to be tapped.
        assertEquals("8-2", carried.getStringExtra("prepare_episode"))
        val again = playerFrom(carried, pickEpisode = null)
        assertEquals("8-2", again.get().episodeId)
        // The detail screen got the episode's player ready (PrepareCoroutine) and the player took it over.
        assertEquals(true, again.get().player!!.currentMediaItem!!.mediaId.startsWith("prepared:"))
        // The position leaveMidWay left the episode at.
        assertEquals(60_000L, again.get().resumePosition)
        assertEquals(true, again.get().isSerie)
        again.pause().stop().destroy()
    }

    @Test
    fun anEpisodePlayedFromTheDetailShowsWatchedOnItsRowAndInTheResumeCardAfterGoingBack() {
        // The detail controller is kept so the screen can be stopped and restarted around the
        // player, as when the user goes back.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, tapHomeRow("poster")).setup()
        tapRow(detail.get().binding.rvEpisodes, "Two")
        waitFor { shadowOf(detail.get()).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail.get()).nextStartedActivity).setup()
        // The detail screen is stopped while the player is in front.
        detail.pause().stop()
        waitFor { player.get().started() }
        player.pause().stop().destroy()
        // Back on the detail screen: the player marked the episode it started (PlayerActionTask kind 2).
        detail.restart().resume()
        // Rows are laid out again after resume so the holders bind the updated state.
        layout(detail.get().binding.rvEpisodes)
        // Only episode 2 was played, so only its row shows the watched text.
        assertEquals(true, viewWithText(detail.get().binding.rvEpisodes, "Episode 2 · Watched") != null)
        assertEquals(null, viewWithText(detail.get().binding.rvEpisodes, "Episode 1 · Watched"))
        // The resume card names the season and the title of the episode last played.
        assertEquals("S1 · Two", detail.get().binding.txtResume.text.toString())
        detail.pause().stop().destroy()
    }

    @Test
    fun theSeasonSheetListsTheSeasonsAndPlaysThePickedEpisodeAndTheSpeedDialogSetsTheSpeed() {
        // An episode with a single source: the player still loads its series' seasons.
        val controller = playerFrom(tapHomeRow("poster"), pickEpisode = "Two")
        val player = controller.get()
        waitFor { player.started() }

        // The sheet the button opens is the latest dialog shown.
        player.binding.seasonButton.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val tabs = sheet.findViewById<LinearLayout>(com.garvenix.orgs.R.id.tabs_layout)!!
        // Tabs follow the catalogue's season order.
        assertEquals(listOf("S1", "S2"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as android.widget.TextView).text.toString() })
        assertEquals(true, sheet.findViewById<android.widget.ImageView>(com.garvenix.orgs.R.id.close_button_3)!!.drawable != null)
        // S2 holds a single episode, "Three" (id 8-3).
        viewWithText(tabs, "S2")!!.performClick()
        tapRow(sheet.findViewById(com.garvenix.orgs.R.id.recycler_view_3)!!, "Three")
        // The pick fetches the episode afresh (loadEpisodeCoroutine) and plays it.
        waitFor { player.episodeId == "8-3" && media.requested.contains("/3.wav") }
        // Episode 3's only source is audio, so the player moves from the video to the audio file.
        assertEquals(media.url("/3.wav"), player.currentUrl)

        player.binding.speedButton.performClick()
        val speeds = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking item 4 of the speed list must set a playback speed of exactly 1.5.
        shadowOf(speeds.listView).performItemClick(4)
        assertEquals(1.5f, player.player!!.playbackParameters.speed)
        controller.pause().stop().destroy()
    }

    @Test
    fun theCastButtonListsTheRendererAndPickingItHandsTheStreamOver() {
        // A local renderer is started, and the property points SsdpDiscovery at its SSDP port on
        // loopback so discovery finds it.
        val renderer = RendererServer("Living room TV").start()
        System.setProperty(SsdpDiscovery.TARGET_PROPERTY, "127.0.0.1:" + renderer.ssdpPort())
        // The finally block clears the property and stops the renderer even when an assertion
        // fails, so later tests are not pointed at it.
        try {
            val controller = playerFrom(tapHomeRow("poster"), pickEpisode = "Two")
            val player = controller.get()
            waitFor { player.started() }
            player.binding.castButton.performClick()
            // The picker's device list, in the sheet the button opened.
            val picker = player.downloadTask as app.cast.CastDevicePicker
            assertEquals(true, picker.dialog.isShowing)
            val devices = picker.scrollView.getChildAt(0) as LinearLayout
            // Device rows appear only once discovery answers, so the check polls.
            waitFor { devices.childCount > 0 }
            (devices.getChildAt(0) as Button).also { assertEquals("Living room TV", it.text.toString()) }.performClick()
            // Handing the stream over means the renderer receives episode 2's video URL, after
            // which the player reports casting.
            waitFor { renderer.currentUri() == video.url("/2.webm") }
            assertEquals(true, player.isCasting)
            controller.pause().stop().destroy()
        } finally {
            System.clearProperty(SsdpDiscovery.TARGET_PROPERTY)
            renderer.stop()
        }
    }

    @Test
    fun aDragAcrossTheTapAreaSeeks() {
        val controller = playerFrom(tapHomeRow("poster"), pickEpisode = "Two")
        val player = controller.get()
        waitFor { player.started() }
        player.player!!.pause()
        // Playback is paused so the position only moves through the gesture.
        player.seekTo(30_000L)
        val area = player.binding.tapArea
        val w = area.width.toFloat()
        // A quarter of the width to the right moves a quarter of 90 s.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        area.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f + w / 4, 100f, 0))
        area.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10f + w / 4, 100f, 0))
        // Worked example: the drag starts at 30_000 ms and adds 90_000 / 4 = 22_500 ms, giving
        // 52_500 ms. The three events share downTime 0 and are 10 ms apart.
        assertEquals(52_500L, player.player!!.currentPosition)
        controller.pause().stop().destroy()
    }

    @Test
    fun aDoubleTapOnTheRightShowsTheSeekLabelOnThatSide() {
        val controller = playerFrom(tapHomeRow("poster"), pickEpisode = "Two")
        val player = controller.get()
        waitFor { player.started() }
        val area = player.binding.tapArea
        // At 0.8 of the width the taps fall in the right-hand part of the area, vertically
        // centred.
        val x = area.width * 0.8f
        val y = area.height / 2f
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        area.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        // The second press starts 100 ms after the first release, close enough for the two taps to
        // count as a double tap.
        area.dispatchTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, x, y, 0))
        area.dispatchTouchEvent(MotionEvent.obtain(150, 200, MotionEvent.ACTION_UP, x, y, 0))
        // Advancing the clock 100 ms lets the posted label update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The label stands centred on three quarters of the width, above the tapped point.
        val label = player.binding.seekTimeText
        assertEquals("+0:10", label.text.toString())
        // The label's centre must sit at three quarters of the width, within 1 pixel.
        assertEquals(area.width * 0.75f, label.x + label.width / 2f, 1f)
        controller.pause().stop().destroy()
    }
}
