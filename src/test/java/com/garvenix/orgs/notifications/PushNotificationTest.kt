/*
 * Delivers push messages to PushService on a worker thread, as the messaging library does. It then
 * checks the shown notification, the image worker's redraw, the tap routing through
 * NotificationOpenActivity and MainActivity, the dismiss receiver and the report upload worker.
 * Reports are recorded as observations by PushReportManager and stay queued until
 * NotificationReportWorker uploads them over TestTls; a refused batch keeps its rows for the next
 * run. A local HttpServer serves an 8×8 PNG for the picture. Because SessionStore and
 * CatalogUpdates outlive each test's Application, setUp and the catalog test reset them.
 */
package com.garvenix.orgs.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import java.util.UUID
import java.util.concurrent.Executors
import api.ApiServer
import app.library.SessionStore
import app.notifications.CatalogUpdates
import app.notifications.DeepLinkRouter
import app.notifications.PushReportManager
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import testing.TestApi
import testing.TestKeyStore
import testing.TestTls
import testing.waitFor

/** A push message as the messaging library delivers it: shown, re-rendered with its picture, opened, dismissed, and the catalog topic. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PushNotificationTest {
    private lateinit var server: ApiServer
    private lateinit var images: HttpServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A campaign key of "sdn_" followed by 32 characters; the tap test uses a second key built the
     * same way.
     */
    private val campaign = "sdn_" + "a".repeat(32)
    /**
     * The Robolectric shadow of the system NotificationManager, for reading what was posted.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        server = TestApi.start()
        // The account store outlives each test's Application: start from an empty one.
        SessionStore.sp.edit().clear().commit()
        // Grants the notification permission so that posting is allowed.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Encodes a blank 8×8 RGB image as PNG bytes for the picture server.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Binds to loopback on a free port; imageUrl reads that port back.
        images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/poster.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
            start()
        }
    }

    @After
    fun tearDown() {
        server.stop()
        // Stops the picture server with no delay.
        images.stop(0)
    }

    /** The parameters WorkManager hands a worker it runs. */
    private fun params(input: Data = Data.EMPTY) = Executors.newSingleThreadExecutor().let { executor ->
        WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> done() }, { _, _, _ -> done() })
    }

    /**
     * An already completed future, so that progress and foreground updates from a worker return at
     * once.
     */
    private fun done() = androidx.work.impl.utils.futures.SettableFuture.create<Void>().apply { set(null) }

    /**
     * Points at the local PNG, so a push's image download can succeed.
     */
    private val imageUrl get() = "http://127.0.0.1:${images.address.port}/poster.png"

    /** Delivers the message on a worker thread, as the messaging library does. */
    private fun push(data: Map<String, String>, from: String? = null) {
        val bundle = Bundle()
        // Every data entry becomes a string extra, which is how RemoteMessage reads its data from
        // a Bundle.
        data.forEach { (k, v) -> bundle.putString(k, v) }
        from?.let { bundle.putString("from", it) }
        // Builds and creates the service through Robolectric, so its lifecycle has run before a
        // message arrives.
        val service = Robolectric.buildService(PushService::class.java).create().get()
        val thread = Thread { service.onMessageReceived(RemoteMessage(bundle)) }
        thread.start()
        // Waits up to 10 seconds; if the delivery is still running then, the test goes on without
        // it.
        thread.join(10_000)
    }

    @Test
    fun pushShowsItsNotificationWithThePictureAndQueuesItsReports() {
        // A full push: a movie route for post 7, the campaign key and a picture URL.
        push(mapOf("title" to "New film", "message" to "Harbor is out", "route_type" to "movie", "post_id" to "7",
            "app_campaign_key" to campaign, "image" to imageUrl))
        val shown = manager.allNotifications.single()
        assertEquals("New film", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The picture was downloaded and attached in the big-picture style.
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("7", tap.getStringExtra("post_id"))
        // The tap carries the post id and a 32-character tap value.
        assertEquals(32, tap.getStringExtra("sd_notification_tap_v1")!!.length)
        assertTrue(PushReportManager.wasDisplayed(hashMapOf("app_campaign_key" to campaign)))
        // Receiving and displaying each add an observation, in that order.
        assertEquals(listOf("received", "displayed"), PushReportManager.loadObservations().map { it.optString("event_type") })
        // The report workers wait in the app's WorkManager for a connected network, each appended
        // after the one before.
        val queued = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("sd-notification-reports-v2").get()
        // At least one report worker is still waiting, and none of them can run without a
        // connected network.
        assertTrue(queued.any { it.state == androidx.work.WorkInfo.State.ENQUEUED })
        assertTrue(queued.all { it.constraints.requiredNetworkType == androidx.work.NetworkType.CONNECTED })
    }

    @Test
    fun imageWorkerRedrawsTheShownNotificationWithItsPicture() {
        // The nonce ties the worker's run to one rendered notification.
        val nonce = "n".repeat(8)
        // The worker's input names the shown notification's id.
        SessionStore.sp.edit().putString("notification_image_7", nonce).commit()
        // A plain notification on channel kc_general_loud_v11 whose extras carry the nonce, posted
        // as id 7 for the worker to redraw.
        val plain = NotificationCompat.Builder(app, "kc_general_loud_v11").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Meadow").addExtras(Bundle().apply { putString("sd_notification_render_v2", nonce) }).build()
        NotificationManagerCompat.from(app).notify(7, plain)
        val data = """{"title":"Meadow","message":"Episode 2","route_type":"movie","post_id":"8","image":"$imageUrl"}"""
        // The worker input gives the push data, the nonce and the id 7 of the notification to
        // redraw.
        val worker = NotificationImageWorker(app, params(workDataOf("data" to data, "nonce" to nonce, "id" to 7)))
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The redrawn notification 7 now carries a picture.
        assertNotNull(manager.getNotification(7).extras.get(Notification.EXTRA_PICTURE))
        // The render's nonce is spent.
        assertNull(SessionStore.sp.getString("notification_image_7", null))
    }

    @Test
    fun openingTheNotificationRoutesToItsTitle() {
        val tap = Intent(app, NotificationOpenActivity::class.java)
        // Every routing extra is present but empty, and then only the route type and the post id
        // are set.
        DeepLinkRouter.routeExtraKeys.forEach { tap.putExtra(it, "") }
        tap.putExtra("route_type", "movie").putExtra("post_id", "7")
        // setup runs the activity through create, start and resume, so that it routes and
        // finishes.
        val open = Robolectric.buildActivity(NotificationOpenActivity::class.java, tap).setup().get()
        val next = shadowOf(open).nextStartedActivity
        // A movie route opens DetailActivity with the same post id.
        assertEquals(DetailActivity::class.java.name, next.component?.className)
        assertEquals("7", next.getStringExtra("post_id"))
        assertTrue(open.isFinishing)
    }

    /** The tap a push's notification carries, for the title [post] of [campaign]. */
    private fun pushTap(post: String, campaign: String): Intent {
        // Pushes a message without a picture; the tap is then picked out by its post id among all
        // shown notifications.
        push(mapOf("title" to "New film", "message" to "out", "route_type" to "movie", "post_id" to post, "app_campaign_key" to campaign))
        return manager.allNotifications.map { shadowOf(it.contentIntent).savedIntent }.single { it.getStringExtra("post_id") == post }
    }

    @Test
    fun aTappedNotificationOpensItsTitleThroughTheMainScreenColdAndWarmAndIsReportedOpenedOnce() {
        val other = "sdn_" + "b".repeat(32)
        // Lists, in recorded order, the campaign keys of the "opened" observations.
        fun opened() = PushReportManager.loadObservations().filter { it.optString("event_type") == "opened" }.map { it.optString("app_campaign_key") }
        val tap = pushTap("7", campaign)
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val main = controller.get()
        // Waits until MainActivity has continued its startup before checking where the tap led.
        waitFor { main.startupContinued }
        assertEquals("7", shadowOf(main).nextStartedActivity.getStringExtra("post_id"))
        // The cold start counts the tap as opened once.
        assertEquals(listOf(campaign), opened())
        // The same tap again opens the title and is not counted twice; another push's tap reaches the open screen.
        controller.newIntent(tap)
        // The same tap again still opens DetailActivity, but adds no second "opened" row.
        assertEquals(DetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        controller.newIntent(pushTap("8", other))
        assertEquals("8", shadowOf(main).nextStartedActivity.getStringExtra("post_id"))
        // Only the new campaign is added, so each campaign is counted opened once.
        assertEquals(listOf(campaign, other), opened())
    }

    @Test
    fun dismissingClearsTheRenderAndTheReportWorkerUploadsTheRows() {
        // A stored render nonce for notification id 3.
        SessionStore.sp.edit().putString("notification_image_3", "abc").commit()
        // The intent names render id 3 with the matching nonce, and the stored nonce is removed.
        NotificationDismissReceiver().onReceive(app, Intent()
            .putExtra("sd_notification_render_id_v2", 3).putExtra("sd_notification_render_v2", "abc"))
        assertNull(SessionStore.sp.getString("notification_image_3", null))

        // Runs the upload over TLS to the server until the block ends.
        TestTls(server).use {
            PushReportManager.recordEvent(campaign, "opened")
            // Records a follow report for post 7, so the batch holds both an event row and a
            // follow row.
            PushReportManager.reportFollow(true, false, "7")
            // The key must be known before the worker runs, or the batch is refused as in the next
            // test.
            trustInstall()
            assertEquals(ListenableWorker.Result.success(), runBlocking { NotificationReportWorker(app, params()).doWork() })
            // An accepted upload empties the stored observations.
            assertTrue(PushReportManager.loadObservations().isEmpty())
            val got = server.receipts()
            assertTrue(got.any { it["event_type"] == "opened" && it["app_campaign_key"] == campaign })
            // Both rows reached the server with their fields.
            assertTrue(got.any { it["kind"] == "follow" && it["post_id"] == "7" && it["enabled"] == true })
        }
    }

    @Test
    fun reportWorkerKeepsTheRowsOfARefusedBatch() {
        TestTls(server).use {
            // An install whose key the server doesn't know: its signed batch is refused.
            TestKeyStore.install()
            // Records an opened event while the server does not know the installed key, so the
            // upload below is refused.
            PushReportManager.recordEvent(campaign, "opened")
            // A refused batch asks WorkManager to retry, keeps the row locally and records nothing
            // on the server.
            assertEquals(ListenableWorker.Result.retry(), runBlocking { NotificationReportWorker(app, params()).doWork() })
            assertTrue(PushReportManager.loadObservations().any { it.optString("event_type") == "opened" })
            assertTrue(server.receipts().isEmpty())
            // Once the key is known, the kept rows go up on the next run.
            trustInstall()
            // Once the key is known, the next run uploads the kept row.
            assertEquals(ListenableWorker.Result.success(), runBlocking { NotificationReportWorker(app, params()).doWork() })
            assertTrue(server.receipts().any { it["event_type"] == "opened" })
        }
    }

    /** The install's signing key made known to the stand-in, as the install's registration would. */
    private fun trustInstall() {
        // Installs the test signing key, then gives its public key to the server.
        TestKeyStore.install()
        server.trustInstallKey(SessionStore.getOrCreateInstallIdentity()!!.publicKey)
    }

    @Test
    fun catalogTopicMessageStoresItsRevisionAndShowsNothing() {
        // Collects what the catalog listener is called with.
        val heard = ArrayList<String>()
        // The poller is process-wide: a fetch an earlier test's looper dropped would leave it marked busy.
        CatalogUpdates::class.java.getDeclaredField("fetching").apply { isAccessible = true }.setBoolean(null, false)
        // Registers this test as a listener; the finally block unregisters it even if an assertion
        // fails.
        CatalogUpdates.register(this, app) { heard.add(it) }
        try {
            // A catalog topic message carries this app_package and a revision with spaces around
            // it, and is sent from the catalog topic.
            push(mapOf("type" to "sd_catalog_update", "app_package" to "com.garvenix.orgss", "content_revision" to " r9 "),
                "/topics/sd_catalog_updates_v1")
            // The revision is stored trimmed, as "r9".
            assertEquals("r9", app.getSharedPreferences("catalog_updates_v1", Context.MODE_PRIVATE).getString("pending_revision", null))
            val until = System.currentTimeMillis() + 10_000
            // Runs the main looper for up to 10 seconds until the listener is called.
            while (heard.isEmpty() && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // The listener is expected to hear "r0-0", not the pushed "r9".
            assertEquals("r0-0", heard.firstOrNull())
            // A catalog message shows no notification.
            assertTrue(manager.allNotifications.isEmpty())
        } finally {
            CatalogUpdates.unregister(this)
        }
    }
}
