/*
 * Checks the player screen under Robolectric against a local HttpServer that records every
 * requested path and answers paths starting with /missing with 404, and all others with a
 * 20-second silent WAV. Tests build the screen through launch, which keeps the controller so
 * waitFor can report the player's state on timeout and stop can end the activity; tests that
 * relaunch end and clear it themselves. Some tests also start TestApi with a posters or channels
 * file so the screen looks a title or channel up, and stop it in finally. The autoplay_servers
 * setting that two tests write is removed after each test.
 */
package com.garvenix.orgs.ui.player

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import base.PlayerLauncher
import androidx.media3.common.Player
import app.playback.PlayerControlReceiver
import com.garvenix.orgs.data.model.Source
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.ConscryptMode
import testing.TestApi

/** Plays a WAV file served on 127.0.0.1 through the player screen (under the manifest's Application). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayerActivityTest {
    private lateinit var server: HttpServer
    /**
     * Handler threads add to it while the test thread reads it, hence the synchronized list.
     */
    private val requested = Collections.synchronizedList(ArrayList<String>())
    private var controller: ActivityController<PlayerActivity>? = null

    @Before
    fun startServer() {
        // 20 seconds makes 8 000 × 2 × 20 = 320 000 data bytes, long enough for the 3, 5, 7 and 13
        // second positions the tests seek to.
        val wav = wav(seconds = 20)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requested.add(exchange.requestURI.path)
            if (exchange.requestURI.path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                // return@createContext leaves only the handler lambda, so no 200 headers follow
                // the 404.
                return@createContext
            }
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        // One thread per exchange: the player may open a second connection while the first is still being written.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    @After
    fun stop() {
        // The safe calls make this a no-op when no screen was launched, or when a test already
        // ended it and cleared the field.
        controller?.pause()?.stop()?.destroy()
        server.stop(0)
        // Two tests set autoplay_servers; removing it keeps the next test on the default.
        app.library.SessionStore.sp.edit().remove("autoplay_servers").commit()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun launch(intent: Intent): PlayerActivity {
        val c = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        controller = c
        return c.get()
    }

    /**
     * direct_url may be null; the tests that pass null also start TestApi, so the screen has to
     * look the post id up there.
     */
    private fun intent(directUrl: String?, postId: String = "trailer") =
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("post_id", postId).putExtra("title", "T").putExtra("direct_url", directUrl)

    /**
     * Waits up to 20 seconds without throwing inside the loop, then asserts the condition once
     * more, with the player's state, loading flag, buffered position, error and the requested
     * paths in the failure message.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
        val p = controller?.get()?.player
        assertTrue("timed out: state ${p?.playbackState}, loading ${p?.isLoading}, buffered ${p?.bufferedPosition}, error ${p?.playerError}, requested $requested", condition())
    }

    @Test
    fun playsTheServedSource() {
        val activity = launch(intent(url("/a.wav")))
        // Robolectric's audio track takes the silence at once, so playback may pass READY and end between two looks.
        waitFor { activity.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        assertTrue(requested.contains("/a.wav"))
        assertEquals(url("/a.wav"), activity.currentUrl)
        // The clip is 20 seconds long, and a second either side is accepted.
        assertTrue(activity.player!!.duration in 19_000L..21_000L)
    }

    @Test
    fun playsTheTitlesSourceTheApiServes() {
        val api = TestApi.start(mapOf("posters.json" to
            """[{"id":"7","type":"movie","title":"Harbor","sources":[{"id":1,"title":"A","url":"${url("/a.wav")}"},{"id":2,"title":"B","url":"${url("/b.wav")}"}]}]"""))
        try {
            // The detail screen's launcher: with two sources the player loads them itself.
            val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
            // The two Source values passed here, x and y, are not what plays: the screen ends on
            // the API's second source, /b.wav.
            PlayerLauncher.launch(host, "7", "7", "Harbor", "", 1, false, null, arrayListOf(Source(url = "x"), Source(url = "y")))
            // The intent the launcher started on host is the one the player is built from, so its
            // extras are what the screen reads.
            val activity = launch(shadowOf(host).nextStartedActivity)
            waitFor { activity.player?.playbackState == Player.STATE_READY }
            assertEquals(2, activity.sourceList.size)
            assertEquals(url("/b.wav"), activity.currentUrl)
            assertEquals("Harbor", activity.currentTitle)
            assertTrue(requested.contains("/b.wav"))
        } finally {
            api.stop()
        }
    }

    @Test
    fun aTitleTheApiDoesNotKnowShowsNotFound() {
        // An empty posters list, so post id 404 is unknown to the API.
        val api = TestApi.start(mapOf("posters.json" to "[]"))
        try {
            val activity = launch(intent(null, postId = "404"))
            waitFor { activity.errorShown }
            // The screen reports code 404, shows the not-found text in bufferingText and never
            // creates a player.
            assertEquals(404, activity.errorCode)
            assertEquals(activity.getString(com.garvenix.orgs.R.string.fmt_error_not_found_format), activity.binding.bufferingText.text.toString())
            assertEquals(null, activity.player)
        } finally {
            api.stop()
        }
    }

    @Test
    fun aLiveChannelWhoseSavedSourceIsGonePlaysItsFirst() {
        val api = TestApi.start(mapOf("channels.json" to """[{"id":"5","title":"Five","sources":[{"id":1,"url":"${url("/a.wav")}"}]}]"""))
        try {
            // Saved while the channel still had four sources.
            RuntimeEnvironment.getApplication().getSharedPreferences("player", 0).edit().putInt("source_5", 3).commit()
            val activity = launch(intent(null, postId = "5").putExtra("is_channel", true))
            waitFor { activity.currentUrl == url("/a.wav") }
        } finally {
            api.stop()
        }
    }

    @Test
    fun theTimeBarSeeksAndFollowsThePosition() {
        val activity = launch(intent(url("/a.wav")))
        // Robolectric's audio track takes the samples at once: under load the player may already
        // have played to the end when it is first looked at.
        waitFor { activity.player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } }
        // Paused so the position holds while the looper runs; idling 1.1 s gives the screen's
        // scheduled updates time to set the total text to 0:20.
        activity.player!!.pause()
        val bar = activity.binding.timeBar
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        assertEquals("0:20", activity.binding.timeTotalText.text.toString())
        // Drag the scrubber to the middle of the bar.
        val y = bar.height / 2f
        // Down near the left edge at x 2, move to half the bar's width, up there: on a 20-second
        // clip that aims at about 10 s, and 7 to 13 s is accepted.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bar.width / 2f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bar.width / 2f, y, 0))
        val position = activity.player!!.currentPosition
        assertTrue("position $position", position in 7_000L..13_000L)
        // The elapsed text must equal formatTime of that same position, so the drag also moved the
        // label.
        assertEquals(PlayerActivity.formatTime(position), activity.binding.timeElapsedText.text.toString())
        // A seek past the end stops at the duration; a double tap on the left steps back.
        activity.seekTo(60_000L)
        val end = activity.player!!.currentPosition
        assertTrue("end $end", end in 19_000L..20_000L)
        // With -1 the step goes back 10 000 ms from the end position, e.g. 19 500 to 9 500, and
        // seekTimeText shows -0:10.
        activity.onSeekDelta(1f, 1f, -1)
        assertEquals(end - 10_000L, activity.player!!.currentPosition)
        assertEquals("-0:10", activity.binding.seekTimeText.text.toString())
    }

    @Test
    fun pipActionsArriveThroughTheirBroadcasts() {
        val activity = launch(intent(url("/a.wav")))
        // Robolectric's audio track takes the samples at once; looping keeps the player playing.
        activity.player!!.repeatMode = Player.REPEAT_MODE_ONE
        // Under load the clip may have ended before the repeat mode was set: start it again.
        if (activity.player!!.playbackState == Player.STATE_ENDED) activity.player!!.seekTo(0)
        waitFor { activity.player?.isPlaying == true }
        // Leaving the screen while playing enters picture-in-picture; the system then reports the mode.
        controller!!.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // The test makes the report the system would make by calling the callback itself.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        val actions = activity.buildPipParams().actions
        // The three actions are told apart by the action of the intent each PendingIntent wraps:
        // rewind, toggle, forward.
        assertEquals(listOf(PlayerActivity.ACTION_REWIND, PlayerActivity.ACTION_TOGGLE, PlayerActivity.ACTION_FORWARD), actions.map { shadowOf(it.actionIntent).savedIntent.action })
        // Sending a PendingIntent only queues its broadcast; idling the main looper delivers it
        // before the check.
        actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.player!!.playWhenReady)
        // From 3 000, forward adds 10 000 to reach 13 000, and rewind then brings it back to 3
        // 000.
        activity.seekTo(3_000L)
        actions[2].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(13_000L, activity.player!!.currentPosition)
        actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3_000L, activity.player!!.currentPosition)
        // Back from picture-in-picture the actions no longer reach the player.
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        // After the mode is reported off, forward is sent again and the position must stay at 3
        // 000.
        actions[2].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3_000L, activity.player!!.currentPosition)
    }

    @Test
    fun switchesSourceKeepingThePosition() {
        val activity = launch(intent(url("/a.wav")))
        // A second source is added straight to sourceList, so the quality options can offer it.
        activity.sourceList.add(Source(title = "B", quality = "720p", url = url("/b.wav")))
        activity.seekTo(5_000L)
        val options = activity.getQualityOptions()
        // Entry 0 is the automatic option; the pick is the entry whose source is index 1, B.
        assertTrue(options[0].automatic)
        activity.selectQuality(options, options.indexOfFirst { it.source == 1 })
        waitFor { requested.contains("/b.wav") }
        assertEquals(1, activity.currentSourceIndex)
        assertEquals(url("/b.wav"), activity.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The switch must keep at least the 5 000 ms seeked before it.
        assertTrue(activity.player!!.currentPosition >= 5_000L)
    }

    @Test
    fun aFailingSourceFallsBackToTheNextThenShowsTheError() {
        // With autoplay on, the screen moves to index 1 after /missing1.wav fails, and the error
        // shows once /missing2.wav fails too.
        app.library.SessionStore.sp.edit().putBoolean("autoplay_servers", true).commit()
        val activity = launch(intent(url("/missing1.wav")))
        activity.sourceList.add(Source(title = "B", url = url("/missing2.wav")))
        waitFor { activity.currentSourceIndex == 1 && activity.errorShown }
        assertTrue(requested.containsAll(listOf("/missing1.wav", "/missing2.wav")))
        assertEquals(android.view.View.VISIBLE, activity.binding.bufferingText.visibility)
    }

    @Test
    fun withAutoplayServersOffAFailingSourceShowsTheError() {
        // With autoplay off, the first failure shows the error, the index stays at 0 and
        // /missing2.wav is never requested.
        app.library.SessionStore.sp.edit().putBoolean("autoplay_servers", false).commit()
        val activity = launch(intent(url("/missing1.wav")))
        activity.sourceList.add(Source(title = "B", url = url("/missing2.wav")))
        waitFor { activity.errorShown }
        assertEquals(0, activity.currentSourceIndex)
        assertFalse(requested.contains("/missing2.wav"))
    }

    @Test
    fun resumesAtTheSavedPosition() {
        val first = launch(intent(url("/a.wav"), postId = "p1"))
        // Paused, seeked to 7 000 and then destroyed, so 7 000 is the position a relaunch of p1
        // must offer.
        first.player!!.pause()
        first.seekTo(7_000L)
        controller?.pause()?.stop()?.destroy()
        // Cleared so stop() does not run the lifecycle again on the destroyed activity if the next
        // launch fails.
        controller = null
        assertEquals(7_000L, launch(intent(url("/a.wav"), postId = "p1")).resumePosition)
        // Another title starts at 0.
        controller?.pause()?.stop()?.destroy()
        controller = null
        assertEquals(0L, launch(intent(url("/a.wav"), postId = "p2")).resumePosition)
    }

    @Test
    fun aTitlePlayedToItsEndStartsAgainFromTheBeginning() {
        val first = launch(intent(url("/a.wav"), postId = "p3"))
        waitFor { first.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        // A seek past the end drives the player to STATE_ENDED; a title that ended must resume at
        // 0, not near 20 s.
        first.seekTo(60_000L)
        waitFor { first.player?.playbackState == Player.STATE_ENDED }
        controller?.pause()?.stop()?.destroy()
        controller = null
        assertEquals(0L, launch(intent(url("/a.wav"), postId = "p3")).resumePosition)
    }

    @Test
    fun pipActionsSeekAndToggleUnlessLocked() {
        val activity = launch(intent(url("/a.wav")))
        activity.player!!.pause()
        activity.seekTo(3_000L)
        // onReceive is called directly, so no broadcast or looper idle is needed; this receiver is
        // built with mode 1.
        val receiver = PlayerControlReceiver(activity, 1)
        receiver.onReceive(activity, Intent(PlayerActivity.ACTION_FORWARD))
        assertEquals(13_000L, activity.player!!.currentPosition)
        receiver.onReceive(activity, Intent(PlayerActivity.ACTION_REWIND))
        assertEquals(3_000L, activity.player!!.currentPosition)
        receiver.onReceive(activity, Intent(PlayerActivity.ACTION_TOGGLE))
        assertTrue(activity.player!!.playWhenReady)
        receiver.onReceive(activity, Intent(PlayerActivity.ACTION_TOGGLE))
        assertFalse(activity.player!!.playWhenReady)
        // Locked controls ignore the actions.
        activity.isAttached = true
        receiver.onReceive(activity, Intent(PlayerActivity.ACTION_TOGGLE))
        assertFalse(activity.player!!.playWhenReady)
        assertEquals(3, activity.buildPipParams().actions.size)
        // Mode 0 pauses when the audio output goes away.
        activity.isAttached = false
        // togglePlayPause first sets playWhenReady back to true, so the becoming-noisy broadcast
        // has a playing player to pause.
        activity.togglePlayPause()
        PlayerControlReceiver(activity, 0).onReceive(activity, Intent("android.media.AUDIO_BECOMING_NOISY"))
        assertFalse(activity.player!!.playWhenReady)
    }

    /** Mono 8 kHz 16-bit PCM silence. */
    private fun wav(seconds: Int): ByteArray {
        // seconds × 8 000 samples × 2 bytes, all zero; the header that follows describes PCM mono
        // at 8 000 Hz, 16 000 bytes per second, 2-byte frames and 16 bits, with a RIFF size of 36
        // plus the data length.
        val data = ByteArray(8000 * 2 * seconds)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(data.size)
        return ByteArrayOutputStream().apply { write(header.array()); write(data) }.toByteArray()
    }
}
