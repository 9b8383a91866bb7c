package com.garvenix.orgs.ui.radio

import android.os.Looper
import androidx.media3.common.Player
import api.ApiServer
import com.garvenix.orgs.data.model.Channel
import intents.RadioIntents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import radio.RadioSession
import testing.TestApi
import testing.WavServer

/** The radio screen: its stations from the API stand-in, one played in RadioService, reactions. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RadioActivityTest {
    private lateinit var media: WavServer
    private lateinit var api: ApiServer
    private var controller: ActivityController<RadioActivity>? = null

    @Before
    fun setUp() {
        media = WavServer()
        api = TestApi.start(mapOf("channels.json" to """[
            {"id":"r1","directory":"radio","title":"Radio One","views":5,"sources":[{"id":1,"title":"128k","url":"${media.url("/missing.mp3")}"},{"id":2,"title":"64k","url":"${media.url("/r1.wav")}"}]},
            {"id":"r2","directory":"radio","title":"Radio Two","sources":[{"id":1,"url":"${media.url("/r2.wav")}"}]},
            {"id":"t1","directory":"tv","title":"Not radio","sources":[{"id":1,"url":"${media.url("/t1.wav")}"}]}]"""))
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        RadioSession.release(RuntimeEnvironment.getApplication())
        api.stop()
        media.stop()
    }

    private fun open(id: String): RadioActivity {
        val intent = RadioIntents.createIntent(RuntimeEnvironment.getApplication(), id, "Radio", "")
        return Robolectric.buildActivity(RadioActivity::class.java, intent).setup().also { controller = it }.get()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue("timed out: requested ${media.requested}, session ${RadioSession.channel?.id} ${RadioSession.queue} ${RadioSession.player?.playbackState} ${RadioSession.player?.playerError?.cause}", condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun stations(activity: RadioActivity) = (activity.channelAdapter.items as List<Channel>).map { it.id }

    /** One test: the session is one process-wide player, which a second test's screen would find released. */
    @Test
    fun listsStationsPlaysOneInTheServiceAndReacts() {
        val activity = open("r1")
        waitFor { activity.channel?.title == "Radio One" && stations(activity).isNotEmpty() && activity.reactionResult != null }
        assertEquals(listOf("r2"), stations(activity))
        // The first stream fails, so the session moves on to the second.
        waitFor { RadioSession.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        assertEquals(media.url("/r1.wav"), RadioSession.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RadioService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RadioService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(service.notificationManager)
        assertEquals("Radio One", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // Like, then dislike, which replaces the like on the server.
        activity.binding.innerBinding.cache.performClick()
        waitFor { activity.reactionResult?.likes == 1 }
        assertTrue(RadioSession.isLiked("r1"))
        assertEquals("1", activity.binding.innerBinding.cacheQueue.text.toString())
        activity.binding.innerBinding.sequenceNumber.performClick()
        waitFor { activity.reactionResult?.dislikes == 1 }
        assertEquals(0, activity.reactionResult!!.likes)
        assertTrue(RadioSession.isDisliked("r1") && !RadioSession.isLiked("r1"))
        // The next button moves to the next station.
        activity.binding.nextButton.performClick()
        waitFor { RadioSession.channel?.id == "r2" && stations(activity) == listOf("r1") }
        assertEquals(media.url("/r2.wav"), RadioSession.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
