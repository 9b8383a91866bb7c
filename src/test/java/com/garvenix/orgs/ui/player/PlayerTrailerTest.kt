/*
 * Drives the trailer path end to end under Robolectric, from the detail screen to a playing
 * stream. setUp starts a local API with two movie posters and an extractor answer for only the
 * first trailer page, puts a TLS front before it, and saves the API base and extractor_url before
 * ServerConfigManager.load reads them. trailerPlayer walks from DetailActivity through the preview
 * dialog to the PlayerActivity the detail screen starts. waitFor pumps the main looper until a
 * condition holds. One test checks that the resolved stream plays from the video server; the other
 * checks that the unresolved page shows the no-source error.
 */
package com.garvenix.orgs.ui.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import api.ApiServer
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.detail.DetailActivity
import java.time.Duration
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import testing.AppStart
import testing.TestApi
import testing.TestTls
import testing.VideoServer

/**
 * The detail screen's trailer button opens the preview sheet, whose full-screen button opens the player on the video
 * page, which MediaLoadCoroutine resolves through the extractor.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayerTrailerTest {
    /**
     * Built per test instance: url() gives the address the extractor answer points at, and
     * requested records the paths it served.
     */
    private val video = VideoServer(seconds = 10)
    private lateinit var api: ApiServer
    private lateinit var tls: TestTls

    @Before
    fun setUp() {
        AppStart.prepare()
        api = TestApi.start(mapOf(
            "posters.json" to """[{"id":"7","type":"movie","title":"Harbor","trailer":{"url":"https://www.youtube.com/watch?v=aaaaaaaaaaa"}},
                {"id":"9","type":"movie","title":"Quay","trailer":{"url":"https://www.youtube.com/watch?v=bbbbbbbbbbb"}}]""",
            // The extractor resolves the first page only.
            "extractor.json" to """{"https://www.youtube.com/watch?v=aaaaaaaaaaa":{"success":true,"sources":[{"url":"${video.url("/t.webm")}"}]}}"""))
        // The extractor is asked only over https (its client's GuardInterceptor): its setting,
        // extractor_url, names the stand-in's https port; the API route stays the plain one.
        tls = TestTls(api)
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so both values are stored before ServerConfigManager.load
        // reads them on the next line.
        context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit().putString("saved_api_base_v2", api.baseUrl())
            .putString("saved_remote_values_v2", "extractor_url=https://127.0.0.1:${tls.https.address.port}/api/extractor.php").commit()
        ServerConfigManager.load(context)
    }

    @After
    fun tearDown() {
        // Closes in reverse order of setup: the TLS front first, then the API it fronts, then the
        // video server.
        tls.close()
        api.stop()
        video.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        // A condition already true returns at once; otherwise each round idles 50 ms of looper
        // time and sleeps 10 ms of real time so network threads can post results, and after 20
        // real seconds check throws IllegalStateException "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun trailerPlayer(postId: String): PlayerActivity {
        val detail = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("post_id", postId)).setup().get()
        waitFor { detail.loadState.ready }
        detail.binding.btnTrailer.performClick()
        // The latest dialog is the one the trailer click opened; !! fails the test if that view is
        // not in it.
        ShadowDialog.getLatestDialog().findViewById<View>(com.garvenix.orgs.R.id.media_preview_dialog_19)!!.performClick()
        // nextStartedActivity is the intent the detail screen sent, so the player is built from
        // exactly what the button passed.
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
    }

    @Test
    fun theTrailerPageIsResolvedAndItsStreamPlays() {
        val player = trailerPlayer("7")
        // With no player yet the state is null and the wait goes on; ENDED counts too.
        waitFor { player.player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } }
        // The youtube: media id shows the item came from the trailer page, and the stream URL
        // shows the extractor's source was used.
        assertTrue(player.player!!.currentMediaItem!!.mediaId.startsWith("youtube:"))
        assertEquals(video.url("/t.webm"), player.currentStreamUrl)
        assertTrue("/t.webm" in video.requested)
    }

    @Test
    fun aPageTheExtractorCannotResolveShowsTheError() {
        val player = trailerPlayer("9")
        // Both must hold before the text is read; the player then has no media item because
        // nothing was resolved for id 9's page.
        waitFor { player.binding.bufferingText.visibility == View.VISIBLE && player.errorShown }
        assertEquals(player.getString(com.garvenix.orgs.R.string.player_no_source), player.binding.bufferingText.text.toString())
        assertEquals(null, player.player!!.currentMediaItem)
    }
}
