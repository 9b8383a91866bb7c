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
        assertTrue("timed out: requested ${media.requested}", condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun stations(activity: RadioActivity) = (activity.channelAdapter.items as List<Channel>).map { it.id }

    @Test
    fun listsTheOtherStationsAndPlaysOneInTheService() {
        val activity = open("r1")
        waitFor { activity.channel?.title == "Radio One" && stations(activity).isNotEmpty() }
        assertEquals(listOf("r2"), stations(activity))
        // The first stream fails, so the session moves on to the second.
        waitFor { RadioSession.player?.playbackState == Player.STATE_READY }
        assertEquals(media.url("/r1.wav"), RadioSession.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RadioService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RadioService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(service.notificationManager)
        assertEquals("Radio One", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // The next button moves to the next station.
        activity.binding.nextButton.performClick()
        waitFor { RadioSession.channel?.id == "r2" }
        assertEquals(listOf("r1"), stations(activity).also { waitFor { stations(activity) == listOf("r1") } })
    }

    @Test
    fun likeAndDislikeGoToTheServer() {
        val activity = open("r1")
        waitFor { activity.channel?.title == "Radio One" && activity.reactionResult != null }
        activity.binding.innerBinding.cache.performClick()
        waitFor { activity.reactionResult?.likes == 1 }
        assertTrue(RadioSession.isLiked("r1"))
        assertEquals("1", activity.binding.innerBinding.cacheQueue.text.toString())
        // Dislike replaces the like.
        activity.binding.innerBinding.sequenceNumber.performClick()
        waitFor { activity.reactionResult?.dislikes == 1 }
        assertEquals(0, activity.reactionResult!!.likes)
        assertTrue(RadioSession.isDisliked("r1") && !RadioSession.isLiked("r1"))
    }
}
