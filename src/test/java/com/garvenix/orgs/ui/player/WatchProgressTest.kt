package com.garvenix.orgs.ui.player

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import api.ApiServer
import app.home.HomeFragment
import app.home.SectionRowHolder
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.detail.DetailActivity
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
import testing.TestApi
import testing.WavServer

/** Leaving the player mid-way, from the main screen's poster through the detail screen's episode row. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WatchProgressTest {
    private val media = WavServer(seconds = 120)
    private lateinit var api: ApiServer

    @Before
    fun setUp() {
        api = TestApi.start(mapOf(
            "posters.json" to """[{"id":"8","type":"serie","title":"Meadow","seasons":[{"id":1,"title":"S1","episodes":[
                {"id":"8-1","number":1,"title":"One","sources":[{"url":"${media.url("/1.wav")}"}]},
                {"id":"8-2","number":2,"title":"Two","sources":[{"url":"${media.url("/2.wav")}"}]}]}]}]""",
            "home.json" to """[{"id":1,"title":"New","viewType":"row","ids":["8"]},{"id":2,"title":"Continue","viewType":"row","itemsType":"carry"}]"""),
            mapOf("autoplay_servers" to true))
    }

    @After
    fun tearDown() {
        api.stop()
        media.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** Taps the first card of the home row whose items are of [itemsType]; returns the screen it starts. */
    private fun tapHomeRow(itemsType: String): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.isNotEmpty() == true }
        val list = (main.getFragment(0) as HomeFragment).binding!!.recyclerView
        layout(list)
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) }
            .filterIsInstance<SectionRowHolder>().first { it.section?.itemsType == itemsType }
        val cards = row.binding.posterList as RecyclerView
        layout(cards)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return shadowOf(main).nextStartedActivity
    }

    /** Opens the detail screen the intent names and returns the player it starts, once started. */
    private fun playerFrom(detailIntent: Intent, pickEpisode: Int?) =
        Robolectric.buildActivity(DetailActivity::class.java, detailIntent).setup().get().let { detail ->
            if (pickEpisode != null) {
                waitFor { detail.seasonsReady && detail.seasonAdapter.itemCount > pickEpisode }
                val rv = detail.binding.rvEpisodes
                rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
                rv.findViewHolderForAdapterPosition(pickEpisode)!!.itemView.performClick()
            }
            waitFor { shadowOf(detail).peekNextStartedActivity() != null }
            Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup()
        }

    @Test
    fun leavingMidWayShowsInHistoryAndTheCarryRowWhichResumesTheEpisode() {
        val first = playerFrom(tapHomeRow("poster"), pickEpisode = 1)
        val player = first.get()
        waitFor { player.player?.playbackState == Player.STATE_READY }
        player.player!!.pause()
        player.seekTo(60_000L)
        first.pause().stop().destroy()

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        waitFor { history.adapter.items.map { it.id } == listOf("8") }

        val carried = tapHomeRow("carry")
        assertEquals("8-2", carried.getStringExtra("prepare_episode"))
        val again = playerFrom(carried, pickEpisode = null)
        assertEquals("8-2", again.get().episodeId)
        assertEquals(60_000L, again.get().resumePosition)
        again.pause().stop().destroy()
    }
}
