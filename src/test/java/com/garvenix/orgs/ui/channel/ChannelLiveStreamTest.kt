package com.garvenix.orgs.ui.channel

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import app.channelfilter.ChannelDirectoryFragment
import app.ads.SessionRegistry
import api.ApiServer
import app.library.SessionStore
import app.media.ChannelIntentAdapter
import app.playback.StreamController
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import files.MediaFileServer
import files.StreamFiles
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import okhttp3.OkHttpClient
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
import testing.TestKeyStore
import testing.TestTls
import testing.WavServer
import testing.rowAt

/**
 * A live channel's stream end to end: the registry session, the signed transport "prepare" under
 * the route token, the lease and the candidate the player fetches. The candidate names a public
 * host (the app's media policy refuses loopback addresses and other ports); the device's HTTP
 * proxy setting points it at the tests' file server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ChannelLiveStreamTest {
    private lateinit var server: ApiServer
    private lateinit var tls: TestTls
    private lateinit var media: WavServer
    private var controller: ActivityController<ChannelActivity>? = null
    private val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    private val repoClient = RemoteRepository::class.java.getDeclaredField("client")
    private val original = RemoteRepository.getSessionKey().let { unsafe.getObject(unsafe.staticFieldBase(repoClient), unsafe.staticFieldOffset(repoClient)) as OkHttpClient }

    private fun channel(id: String, ref: Int) = """{"id": "$id", "directory": "tv", "type": "tv", "title": "Sport $id",
       "sources": [{"id": $ref, "title": "S$ref", "quality": "HD", "url": "http://127.0.0.1/live?do=extra_live_play&provider=ostora.live.v1&ref=$ref"}]}"""

    /** The streams the transport grants: ref 1 on a public host name, ref 2 on the file server's own loopback address. */
    private fun live() = """{"route_token": "rt-live-1", "streams": [
      {"query": {"provider": "ostora.live.v1", "ref": "1"}, "candidates": [{"uri": "http://live.media.test/ch/1.ts", "format": "ts",
        "quality": "HD", "headers": {"referer": "https://live.media.test/"}}]},
      {"query": {"provider": "ostora.live.v1", "ref": "2"}, "candidates": [{"uri": "${media.url("/ch/2.ts")}", "format": "ts",
        "quality": "SD", "headers": {}}]},
      {"query": {"provider": "ostora.live.v1", "ref": "3"}, "candidates": [{"uri": "http://live.media.test/hls/index.m3u8", "format": "hls",
        "quality": "HD", "headers": {}}]}]}"""

    @Before
    fun setUp() {
        media = WavServer()
        // m1: channel l1 at another live source (the same title and source).
        val m1 = channel("m1", 1).replace("\"tv\", \"type\"", "\"other\", \"type\"").replace("Sport m1", "Sport l1")
        server = TestApi.start(mapOf("channels.json" to "[${channel("l1", 1)}, ${channel("l2", 2)}, ${channel("l3", 3)}, $m1]", "live.json" to live()),
            mapOf("saved_api_token_v2" to "rt-live-1"))
        AppStart.prepare()
        // What SessionStore.init takes from GarveNixApp's start for the install key and the registry binding.
        val app = RuntimeEnvironment.getApplication()
        SessionStore::class.java.getDeclaredField("identityApplication").apply { isAccessible = true }.set(SessionStore, app)
        SessionRegistry.app = app
        SessionStore.sp.edit().remove("user_id").commit()
        tls = TestTls(server)
        // The account calls' client trusts the test certificate as ApiClient's does.
        val api = ApiClient.httpClient()
        setRepoClient(original.newBuilder().sslSocketFactory(api.sslSocketFactory, api.x509TrustManager!!).build())
        TestKeyStore.install()
        val port = URI(media.url("/")).port
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    private fun setRepoClient(client: Any) = unsafe.putObject(unsafe.staticFieldBase(repoClient), unsafe.staticFieldOffset(repoClient), client)

    @After
    fun tearDown() {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // The released player's thread ends before the next test's clock starts.
        val end = System.currentTimeMillis() + 5_000
        while (Thread.getAllStackTraces().keys.any { it.name.startsWith("ExoPlayer") && it.isAlive } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        setRepoClient(original)
        media.stop()
        tls.close()
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The install's signing key made known to the stand-in, as the install's registration would. */
    private fun trustInstall() = server.trustInstallKey(SessionStore.getOrCreateInstallIdentity()!!.publicKey)

    /** The channel screen's button hands its playing session over to the full-screen player (startPlayback). */
    private fun handOff(): org.robolectric.android.controller.ActivityController<PlayerActivity> {
        val channel = controller!!.get()
        channel.binding.backButton.performClick()
        val intent = shadowOf(channel).nextStartedActivity
        controller!!.pause()
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    private fun play(id: String): StreamController {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        val intent = ChannelIntentAdapter.createChannelIntent(RuntimeEnvironment.getApplication(), id, "Sport $id", "")
        val activity = Robolectric.buildActivity(ChannelActivity::class.java, intent).setup().also { controller = it }.get()
        waitFor { activity.sourceLoader?.currentStream != null || activity.sourceLoader?.finished == true }
        return activity.sourceLoader!!
    }

    @Test
    fun aLiveChannelsSourcePlaysTheCandidateTheTransportGrants() {
        trustInstall()
        val loader = play("l1")
        assertEquals(0, loader.lastErrorCode)
        assertEquals(listOf("http://live.media.test/ch/1.ts"), loader.sources.map { it.uri })
        assertEquals("https://live.media.test/", loader.currentStream!!.headers!!["referer"])
        assertTrue(loader.buffer!!.remainingLeaseMillis() > 0)
        assertEquals("http://live.media.test/ch/1.ts", loader.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The player fetches the candidate from the file server.
        waitFor { media.requested.contains("/ch/1.ts") }
    }

    @Test
    fun theStreamsFinishedCallsAreNotKeptByItsClient() {
        trustInstall()
        val rules = play("l1").currentRules!!
        waitFor { media.requested.contains("/ch/1.ts") }
        // The player reads the whole file, so its call ends and leaves the client's live set.
        waitFor { synchronized(rules.lock) { rules.activeCalls.isEmpty() } }
    }

    @Test
    fun theChannelGoesToTheFullScreenPlayerWhichLoadsItsSourcesAndGivesItBack() {
        trustInstall()
        val loader = play("l1")
        val channel = controller!!.get()
        val screen = handOff()
        val player = screen.get()
        assertTrue(player.player === loader.player)
        assertEquals("Sport l1", player.currentTitle)
        // SourceLoader fetches the channel afresh and merges its sources in.
        waitFor { player.currentItem?.progress?.loaded == true }
        assertEquals(listOf(channel.sources[0].url), player.sourceList.map { it.url })
        // Leaving the player gives the session back to the channel screen.
        controller!!.resume()
        screen.pause().stop().destroy()
        assertEquals(null, channel.transferToken)
        assertTrue(channel.exoPlayer === loader.player)
    }

    /** The channel's HLS stream plays in the channel screen, goes on in the full-screen player from where it was, and plays on back on the channel screen. */
    @Test
    fun aPlayingChannelKeepsPlayingInTheFullScreenPlayerAndAfterItComesBack() {
        trustInstall()
        val files = MediaFileServer().start()
        StreamFiles.put(files.bodies, "/hls", 600)
        System.setProperty("http.proxyPort", URI(files.url("/")).port.toString())
        try {
            val exo = play("l3").player
            // Playing on past a position (or to the end); the player's thread keeps the shadow clock's time, which is moved on while waiting.
            fun playsPast(ms: Long) = waitFor {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                exo.playWhenReady && (exo.currentPosition > ms || exo.playbackState == Player.STATE_ENDED)
            }
            playsPast(0)
            val channel = controller!!.get()
            val at = exo.currentPosition
            val screen = handOff()
            val player = screen.get()
            assertTrue(player.player === exo)
            playsPast(at)
            assertEquals("http://live.media.test/hls/index.m3u8", exo.currentMediaItem!!.localConfiguration!!.uri.toString())
            // Back (the first hides the controls): the player closes and the channel screen takes its session back, still playing.
            repeat(2) { player.onBackPressedDispatcher.onBackPressed() }
            assertTrue(player.isFinishing)
            screen.pause()
            controller!!.resume()
            screen.stop().destroy()
            assertTrue(channel.exoPlayer === exo && exo.playWhenReady)
        } finally {
            files.close()
        }
    }

    @Test
    fun thePlayersEpisodePanelListsTheChannelAtTheOtherLiveSources() {
        trustInstall()
        play("l1")
        val screen = handOff()
        val player = screen.get()
        // PosterLoader fills the panel the lock button opens (code 0); favoriteButton (Unlock) closes it (code 1).
        player.binding.episodeListButton.performClick()
        assertEquals(View.VISIBLE, player.binding.episodeList.visibility)
        waitFor { player.adapter.itemCount > 0 }
        assertEquals(listOf("m1"), player.adapter.items.map { (it as Poster).id })
        assertEquals(View.VISIBLE, player.bindEpisodePanel().recycler.visibility)
        player.binding.favoriteButton.performClick()
        assertEquals(View.GONE, player.binding.episodeList.visibility)
        controller!!.resume()
        screen.pause().stop().destroy()
    }

    @Test
    fun aSourceThatFailsInThePlayerIsFetchedAfreshAndPlaysAgain() {
        trustInstall()
        play("l1")
        val screen = handOff()
        val player = screen.get()
        waitFor { player.currentItem?.progress?.loaded == true }
        // The transport now grants a candidate the media stand-in lacks: the source played again (the picker's choice) fails.
        val grants = (ApiServer::class.java.getDeclaredField("accountData").apply { isAccessible = true }.get(server) as Path).resolve("live.json").toFile()
        grants.writeText(live().replace("/ch/1.ts", "/missing/1.ts"))
        player.playSourceAt(0)
        waitFor { media.requested.contains("/missing/1.ts") }
        // SourceRefresher fetches the channel afresh and plays the same source under the grant the transport gives now.
        grants.writeText(live().replace("/ch/1.ts", "/ch/fresh.ts"))
        // The player's load retries wait on the shadow clock, which is moved on while waiting.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); media.requested.contains("/ch/fresh.ts") }
        assertEquals("http://live.media.test/ch/fresh.ts", player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        controller!!.resume()
        screen.pause().stop().destroy()
    }

    @Test
    fun aSourceWhoseLeaseRanOutIsFetchedAfreshAndPlaysAgain() {
        trustInstall()
        val loader = play("l1")
        val channel = controller!!.get()
        val lease = loader.buffer!!
        // The stream plays, its lease runs out and the player falls behind the live window.
        loader.playerListener.onIsPlayingChanged(true)
        lease.close()
        loader.playerListener.onPlayerError(PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        // SourceSwitchJob fetches the channel again and selects the same source: a new prepare, a new lease.
        waitFor { loader.buffer.let { it != null && it !== lease } && loader.currentStream != null }
        assertEquals(0, channel.selectedSourceIndex)
        assertTrue(!channel.sourceSelector.failed && loader.buffer!!.remainingLeaseMillis() > 0)
    }

    @Test
    fun anUnsignedPostAndALoopbackCandidateAreRefused() {
        // An install whose key the registry doesn't know: its signed prepare is refused.
        val refused = play("l1")
        assertEquals(401, refused.lastErrorCode)
        assertTrue(refused.currentStream == null)
        // Once known, the granted loopback candidate fails the media policy and is never fetched.
        trustInstall()
        val loopback = play("l2")
        assertTrue(loopback.finished && loopback.currentStream == null)
        assertEquals(0, loopback.lastErrorCode)
        assertTrue(media.requested.isEmpty())
    }

    @Test
    fun anHlsChannelPlaysFromTheChannelsTab() {
        trustInstall()
        val files = MediaFileServer().start()
        StreamFiles.put(files.bodies, "/hls", 3)
        System.setProperty("http.proxyPort", URI(files.url("/")).port.toString())
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor { main.startupContinued }
            main.binding.fifthItem.performClick()
            assertEquals("channels", main.currentScreen())
            waitFor { (main.getFragment(4) as? ChannelDirectoryFragment)?.channelAdapter?.itemCount == 3 }
            val list = main.getFragment(4)!!.requireView().findViewById<RecyclerView>(R.id.directoryRecycler)!!
            (0 until list.adapter!!.itemCount).map { list.rowAt(it) }
                .first { row -> ArrayList<View>().also { row.findViewsWithText(it, "Sport l3", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
                .performClick()
            val intent = shadowOf(main).nextStartedActivity
            val activity = Robolectric.buildActivity(ChannelActivity::class.java, intent).setup().also { controller = it }.get()
            // The player's thread keeps the shadow clock's time, so the clock is moved on while waiting.
            val end = System.currentTimeMillis() + 20_000
            while ((activity.sourceLoader?.player?.playbackState ?: 0) < Player.STATE_READY && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
            assertEquals(null, activity.sourceLoader!!.player.playerError)
            assertTrue(activity.sourceLoader!!.player.playbackState >= Player.STATE_READY)
            assertEquals("http://live.media.test/hls/index.m3u8", activity.sourceLoader!!.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        } finally {
            files.close()
        }
    }
}
