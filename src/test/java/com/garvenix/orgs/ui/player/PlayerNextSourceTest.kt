package com.garvenix.orgs.ui.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import app.ui.SourceAdapter
import api.ApiServer
import com.garvenix.orgs.ui.detail.DetailActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import testing.AppStart
import testing.TestApi
import testing.WavServer

/** A title's first source is one the media stand-in lacks: the player started from the detail screen's episode row moves on. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayerNextSourceTest {
    private val media = WavServer(seconds = 30)
    private var api: ApiServer? = null

    @After
    fun tearDown() {
        api?.stop()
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

    /** Opens the title's detail screen (servers tried in turn), taps its first episode and starts the player it opens. */
    private fun playFirstEpisode(autoplay: Boolean = true, sources: List<String> = listOf("/missing.wav", "/1.wav")): PlayerActivity {
        AppStart.prepare()
        api = TestApi.start(mapOf("posters.json" to """[{"id":"9","type":"serie","title":"Brook","seasons":[{"id":1,"title":"S1","episodes":[
            {"id":"9-1","number":1,"title":"One","sources":[${sources.joinToString(",") { "{\"url\":\"${media.url(it)}\"}" }}]}]}]}]"""),
            mapOf("autoplay_servers" to autoplay))
        val detail = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", "9")).setup().get()
        waitFor { detail.seasonsReady && detail.seasonAdapter.itemCount > 0 }
        val rv = detail.binding.rvEpisodes
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // With autoplay off the detail screen lists the sources first; its automatic choice leaves the pick to the player.
        // (The row's episode is looked up on the server first: DetailCallbacks kind 6.)
        if (!autoplay) waitFor { ShadowDialog.getLatestDialog() is android.app.AlertDialog }
        if (!autoplay) (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
    }

    /** Taps row [row] of the server picker showing; its rows are SourceAdapter's. */
    private fun pickServer(row: Int): SourceAdapter {
        fun find(v: View): RecyclerView? = v as? RecyclerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val list = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        return list.adapter as SourceAdapter
    }

    /** The player's server button opens the picker, with the controls shown as a tap on the player shows them. */
    private fun openServerPicker(player: PlayerActivity) {
        if (!player.binding.serverButton.isShown) player.binding.tapArea.performClick()
        assertTrue(player.binding.serverButton.isShown)
        player.binding.serverButton.performClick()
    }

    /** A server picked while a source plays plays at once from the same position; a picked server that fails shows its error, not another server. */
    @Test
    fun aServerPickedInThePlayerPlaysAtOnceAndAFailingOneIsNotSwapped() {
        val player = playFirstEpisode(sources = listOf("/1.wav", "/missing.wav", "/2.wav"))
        waitFor { player.player?.isPlaying == true && player.player!!.currentPosition > 2_000 }
        openServerPicker(player)
        pickServer(1)
        waitFor { player.errorShown }
        assertEquals(media.url("/missing.wav"), player.currentUrl)
        assertEquals(listOf("/1.wav", "/missing.wav"), media.requested.distinct())
        openServerPicker(player)
        pickServer(2)
        waitFor { player.player!!.isPlaying }
        assertEquals(media.url("/2.wav"), player.currentUrl)
        assertTrue(player.player!!.currentPosition > 2_000)
    }

    @Test
    fun aSourceTheMediaStandInLacksMovesOnToTheNextServer() {
        val player = playFirstEpisode()
        waitFor { player.player?.playbackState == Player.STATE_READY || player.player?.playbackState == Player.STATE_ENDED }
        assertEquals(media.url("/1.wav"), player.currentUrl)
        assertEquals(listOf("/missing.wav", "/1.wav"), media.requested.distinct())
    }

    /** With autoplay off and the source left to the player, it opens its server picker, whose rows are SourceAdapter's; the picked row plays. */
    @Test
    fun theServerPickerListsTheSourcesAndPlaysThePickedOne() {
        val player = playFirstEpisode(autoplay = false)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(2, pickServer(1).itemCount)
        waitFor { player.player?.playbackState == Player.STATE_READY || player.player?.playbackState == Player.STATE_ENDED }
        assertEquals(media.url("/1.wav"), player.currentUrl)
        assertEquals(listOf("/1.wav"), media.requested.distinct())
    }
}
