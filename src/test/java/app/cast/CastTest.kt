package app.cast

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.cast.UpnpClient.checkLanUrl
import app.cast.UpnpClient.escapeXml
import app.playback.PlayerControlReceiver
import cast.RendererServer
import com.garvenix.orgs.ui.player.PlayerActivity
import app.playback.CastPlaybackTask
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Casting to the renderer stand-in, found by SSDP on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastTest {
    private lateinit var renderer: RendererServer

    @Before
    fun start() {
        // The player keeps positions through SessionStore, which the manifest's Application sets up.
        testing.AppStart.prepare()
        // "Living room TV" is the friendly name that discovery must report.
        renderer = RendererServer("Living room TV").start()
        System.setProperty(SsdpDiscovery.TARGET_PROPERTY, "127.0.0.1:" + renderer.ssdpPort())
    }

    @After
    fun stop() {
        System.clearProperty(SsdpDiscovery.TARGET_PROPERTY)
        renderer.stop()
    }

    @Test
    fun findsTheRendererAndPlaysTheSourceOnIt() {
        // Discovery runs on Dispatchers.IO and is given the runBlocking scope.
        val found = runBlocking(Dispatchers.IO) { SsdpDiscovery(this).discover() }
        assertEquals(listOf("Living room TV"), found.map { it.name })
        assertEquals(renderer.controlUrl(), found[0].controlUrl)

        // The "&" in both the URL query and the title means the metadata must carry "Tom &amp;
        // Jerry", while the URI is sent unchanged.
        val url = "http://127.0.0.1:9/movie.mp4?a=1&b=2"
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("post_id", "p").putExtra("title", "Tom & Jerry").putExtra("direct_url", url)
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        activity.selectRenderer(found[0])
        waitFor { activity.isPipEnabled }
        // Polling actions whose names start with Get are dropped, so only the command order is
        // compared.
        assertEquals(listOf("SetAVTransportURI", "Play"), renderer.calls.map { it.action }.filter { !it.startsWith("Get") })
        assertEquals(url, renderer.currentUri())
        assertTrue(renderer.calls.first { it.action == "SetAVTransportURI" }.args["CurrentURIMetaData"]!!.contains("<dc:title>Tom &amp; Jerry</dc:title>"))
        assertTrue(activity.isCasting && activity.isPipEnabled)
        // The picture-in-picture toggle now pauses the renderer, not the local player.
        PlayerControlReceiver(activity, 1).onReceive(activity, Intent(PlayerActivity.ACTION_TOGGLE))
        // After the toggle, isPipEnabled going false and the renderer reporting PAUSED_PLAYBACK
        // show that the pause reached the renderer.
        waitFor { !activity.isPipEnabled }
        assertEquals("PAUSED_PLAYBACK", renderer.transportState())
        assertFalse(activity.isPipEnabled)
        // The time bar follows the renderer's position.
        UpnpClient.invokeAction(found[0], "Seek", mapOf("Unit" to "REL_TIME", "Target" to "00:00:42"))
        waitFor { activity.castPositionMs == 42_000L }
        // 42000 ms is shown in the time bar as "0:42".
        assertEquals("0:42", activity.binding.timeElapsedText.text.toString())
        // The forward action seeks the renderer.
        PlayerControlReceiver(activity, 1).onReceive(activity, Intent(PlayerActivity.ACTION_FORWARD))
        // A forward from 0:42 must seek the renderer to 00:00:52, which is a 10-second step.
        waitFor { renderer.calls.any { it.action == "Seek" && it.args["Target"] == "00:00:52" } }
        assertEquals("00:00:52", renderer.calls.last { it.action == "Seek" }.args["Target"])
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    @Test
    fun onlyLanHostsPassAndMarkupIsEscaped() {
        // A private 192.168 host passes and its host is returned. A public address is rejected,
        // and so is a private host that differs from the address given.
        assertEquals("192.168.1.20", "http://192.168.1.20:8080/d.xml".checkLanUrl(null).host)
        assertThrows(IllegalArgumentException::class.java) { "http://8.8.8.8/d.xml".checkLanUrl(null) }
        assertThrows(IllegalArgumentException::class.java) { "http://10.0.0.2/d.xml".checkLanUrl("10.0.0.3") }
        // The three characters &, < and > are each replaced by their XML entities.
        assertEquals("a &amp; b &lt;c&gt;", "a & b <c>".escapeXml())
    }

    @Test
    fun aRejectedActionThrows() {
        // Replacing the control path with /none makes the renderer refuse the action.
        val wrong = DlnaRenderer("x", renderer.controlUrl().replace("/control", "/none"), "urn:schemas-upnp-org:service:AVTransport:1")
        assertThrows(IOException::class.java) { UpnpClient.sendCommand(wrong, "Play") }
        // A call to the wrong path is not recorded, so the calls list stays empty.
        assertTrue(renderer.calls.isEmpty())
    }

    @Test
    fun positionInfoCarriesTheRelativeTime() {
        val r = DlnaRenderer("x", renderer.controlUrl(), "urn:schemas-upnp-org:service:AVTransport:1")
        UpnpClient.invokeAction(r, "Seek", mapOf("Unit" to "REL_TIME", "Target" to "00:01:05"))
        // 00:01:05 is 65 seconds, which is 65000 ms.
        assertEquals(65_000L, UpnpClient.parseDuration(UpnpClient.sendCommand(r, "GetPositionInfo")["RelTime"]!!))
    }

    @Test
    fun aResumedCastSeeksAndCanStayPaused() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("title", "T")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val r = DlnaRenderer("x", renderer.controlUrl(), "urn:schemas-upnp-org:service:AVTransport:1")
        // 3723500 ms is 1 h 2 min 3.5 s, sent as "01:02:03" with the half second dropped. Passing
        // false adds a Pause after the Seek.
        runBlocking { CastPlaybackTask(r, "http://127.0.0.1:9/a.mp4", activity, "video/mp4", 3_723_500L, false) }
        assertEquals(listOf("SetAVTransportURI", "Play", "Seek", "Pause"), renderer.calls.map { it.action })
        assertEquals("01:02:03", renderer.calls[2].args["Target"])
    }
}
