/*
 * End-to-end tests of DownloadService under Robolectric, fetching from a MediaFileServer on
 * 127.0.0.1. start() builds the same START intent the title screen builds, and deliver() hands it
 * either to the service that is still running or to a new one. waitFor() polls item state while
 * running the main looper's queued tasks, since the downloads finish on other threads.
 * Notifications are read from the shadow NotificationManager under id item.id + 100, and tap()
 * replays an action's saved intent into the running service. A latch placed in files.holds keeps a
 * path's download from completing until the test counts it down, which is how the tests observe a
 * running download.
 */
package com.garvenix.orgs.data.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import app.download.DownloadCandidate
import app.download.DownloadItem
import app.download.DownloadStartResult
import app.download.TrackSegment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.download.DownloadUtils
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import files.MediaFileServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.concurrent.CountDownLatch

/** Downloads run by DownloadService from a media file server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DownloadServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The bytes repeat every 251, so a chunk written at a wrong offset would not match the served
     * file; "ftyp" at offset 4 makes the finished-file check accept it as MP4.
     */
    private val film = ByteArray(200_000) { (it % 251).toByte() }.also { "ftyp".toByteArray().copyInto(it, 4) }
    private lateinit var files: MediaFileServer
    /**
     * Every service a test builds is kept here, so that tearDown destroys them all.
     */
    private val services = ArrayList<ServiceController<DownloadService>>()

    @Before
    fun setUp() {
        // A process that has read no downloads.json yet, on Wi-Fi (the default "Wi-Fi only" setting).
        DownloadService.items.clear()
        DownloadService.started = false
        // Provider roots cached by an earlier test would point at that test's storage folders.
        clearProviderRoots()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Wi-Fi is set so that the default Wi-Fi-only setting lets downloads run.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        files = MediaFileServer().start()
        // Most tests fetch this path; the others add bodies or contexts of their own.
        files.bodies["/film.mp4"] = film
    }

    @After
    fun tearDown() {
        // The services are destroyed before the server closes, so no download is still reading
        // from it.
        services.forEach { it.destroy() }
        files.close()
        DownloadService.items.clear()
        clearProviderRoots()
    }

    // FileProvider keeps its roots per process; each test has storage folders of its own.
    private fun clearProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // On timeout, the message lists each item's id, state and error, to show where the
            // download stopped.
            check(System.currentTimeMillis() < end) { "timed out: " + DownloadService.items.values.map { listOf(it.id, it.stateCode, it.error) } }
            // Runs the tasks the service posted to the main looper, such as notification updates,
            // which otherwise would never run in a Robolectric test.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // The START intent the title screen's download action builds, run by a new service.
    private fun start(url: String, title: String = "Harbor"): DownloadItem {
        // The activity serves only as the context that buildStartIntent needs.
        val activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val intent = DownloadUtils.buildStartIntent(activity, "movie", title, "Main", -1, "720p", listOf(url), "", -1, "Main")
        deliver(intent)
        // The item appears in DownloadService.items only once the service has handled the intent,
        // so the test polls for it.
        waitFor { DownloadService.items.values.any { it.title == title } }
        // single() needs the title to be unique among the current items, which is why the second
        // download in a test uses another title.
        return DownloadService.items.values.single { it.title == title }
    }

    // A START while the service runs goes to that service, as the system would deliver it.
    private fun deliver(intent: Intent) {
        // The last controller gets the intent again only if its service is still
        // DownloadService.instance, with the next start id (2 when one service exists); otherwise
        // a new service is created and started with id 1.
        services.lastOrNull()?.takeIf { DownloadService.instance === it.get() }?.withIntent(intent)?.startCommand(0, services.size + 1)
            ?: services.add(Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1))
    }

    private fun notification(item: DownloadItem): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(item.id + 100)

    private fun actions(item: DownloadItem) = notification(item)!!.actions.map { it.title.toString() }

    // Taps a notification action: its service intent goes to the running service.
    private fun tap(item: DownloadItem, index: Int) {
        // onStartCommand is called directly on the main thread, so pause and resume take effect
        // before the next assertion without any waitFor.
        val intent = shadowOf(notification(item)!!.actions[index].actionIntent).savedIntent
        services.last().get().onStartCommand(intent, 0, 2)
    }

    @Test
    fun startShowsProgressAndTheFinishedFileOpensThroughTheProvider() {
        files.holds["/film.mp4"] = CountDownLatch(1)
        val item = start(files.url("/film.mp4"))
        // A running download's notification is ongoing and has two actions; both are awaited so
        // the assertions below read the finished layout.
        waitFor { notification(item)?.let { it.flags and Notification.FLAG_ONGOING_EVENT != 0 && it.actions?.size == 2 } == true }
        assertEquals("Harbor", notification(item)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf(app.getString(R.string.download_pause), app.getString(R.string.download_cancel)), actions(item))

        // Releasing the latch lets the held response finish.
        files.holds.remove("/film.mp4")!!.countDown()
        waitFor { item.stateCode == 2 }
        assertArrayEquals(film, File(item.localPath).readBytes())
        waitFor { actions(item).first() == app.getString(R.string.download_open) }
        val open = shadowOf(notification(item)!!.actions[0].actionIntent).savedIntent
        // The open action carries a content URI under the provider authority, with a name built
        // from the title, the quality and the id.
        assertEquals("content://com.garvenix.orgss.provider/movies/Harbor_720p_${item.id}.mp4", open.data.toString())
        assertEquals("video/mp4", open.type)
        // Reading through the content resolver shows that the provider maps the URI back to the
        // downloaded file.
        assertArrayEquals(film, app.contentResolver.openInputStream(open.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun pauseResumeAndCancelFromTheNotification() {
        files.holds["/film.mp4"] = CountDownLatch(1)
        val item = start(files.url("/film.mp4"))
        waitFor { notification(item)?.actions?.size == 2 && item.stateCode == 0 }
        // Action 0 pauses a running download (state 1) and resumes a paused one (state 0), and its
        // label follows that state.
        tap(item, 0)
        assertEquals(1, item.stateCode)
        assertEquals(app.getString(R.string.download_resume), actions(item).first())
        tap(item, 0)
        assertEquals(0, item.stateCode)
        assertEquals(app.getString(R.string.download_pause), actions(item).first())
        files.holds.remove("/film.mp4")!!.countDown()
        waitFor { item.stateCode == 2 }
        assertArrayEquals(film, File(item.localPath).readBytes())

        files.holds["/film.mp4"] = CountDownLatch(1)
        val second = start(files.url("/film.mp4"), "Quay")
        waitFor { notification(second)?.actions?.size == 2 && second.stateCode == 0 }
        // Action 1 cancels: the item leaves the map, its notification goes, and its partial file
        // is deleted.
        tap(second, 1)
        waitFor { DownloadService.items[second.id] == null && notification(second) == null }
        assertFalse(File(second.localPath).exists())
    }

    @Test
    fun kickResumesADownloadSavedByAnEarlierRun() {
        val saved = DownloadItem().apply {
            id = 7
            title = "Harbor"
            sourceUrl = files.url("/film.mp4")
            urls = listOf(sourceUrl)
            stateCode = 1
            // The saved item is paused, with a path inside the app's external Movies folder.
            localPath = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Harbor_7").path
        }
        DownloadService.items[7] = saved
        assertTrue(DownloadUtils.persistDownloads(app, emptySet(), true))
        // Clearing the map after saving leaves the saved file as the only record, as in a new
        // process.
        DownloadService.items.clear()

        val kick = Intent(app, DownloadService::class.java).setAction("com.garvenix.orgs.download.KICK")
        services.add(Robolectric.buildService(DownloadService::class.java, kick).create().startCommand(0, 1))
        // Reaching state 2 shows that the KICK service restored the paused item from the saved
        // list and completed it.
        waitFor { DownloadService.items[7]?.stateCode == 2 }
        assertArrayEquals(film, File(DownloadService.items[7]!!.localPath).readBytes())
    }

    @Test
    fun hlsStreamIsStoredAsOneLocalPlaylistThePlayerOpens() {
        // Two 188-byte TS packets, each opened by the 0x47 sync byte.
        val segment = ByteArray(376).also { it[0] = 0x47; it[188] = 0x47 }
        files.bodies["/s/index.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts\n#EXT-X-ENDLIST\n".toByteArray()
        files.bodies["/s/a.ts"] = segment
        // The second segment differs by one byte, so each local file can be matched to its source.
        files.bodies["/s/b.ts"] = segment.copyOf().also { it[1] = 1 }
        val item = start(files.url("/s/index.m3u8"))
        waitFor { item.stateCode == 2 }
        val playlist = File(item.localPath)
        assertEquals("index.m3u8", playlist.name)
        assertEquals(2, item.segmentsDone)
        // The local playlist's non-comment lines name the segment files relative to the playlist's
        // own folder.
        val local = playlist.readLines().filter { it.isNotEmpty() && !it.startsWith("#") }
        assertEquals(listOf(segment.toList(), files.bodies["/s/b.ts"]!!.toList()), local.map { File(playlist.parentFile, it).readBytes().toList() })
        waitFor { actions(item).first() == app.getString(R.string.download_open) }
        val open = shadowOf(notification(item)!!.actions[0].actionIntent).savedIntent
        // An HLS download opens in PlayerActivity with the playlist's file URI as direct_url, not
        // through the content provider.
        assertEquals(PlayerActivity::class.java.name, open.component!!.className)
        assertEquals(playlist.toURI().toString(), open.getStringExtra("direct_url"))
    }

    @Test
    fun refusedSourceFailsWithItsCodeAndResumeStartsItOver() {
        // The server's own context answers 403 with no body, since -1 means no response body.
        files.server.createContext("/refused.mp4") { it.sendResponseHeaders(403, -1); it.close() }
        val item = start(files.url("/refused.mp4"))
        waitFor { item.stateCode == 3 }
        // The error code carries the HTTP status as its suffix.
        assertEquals("download_http_403", item.error)
        waitFor { actions(item) == listOf(app.getString(R.string.download_resume), app.getString(R.string.download_cancel)) }
        // A failed download's notification is not ongoing, so it can be dismissed.
        assertFalse(notification(item)!!.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Once the host serves it, Resume starts the failed download over and it completes.
        files.server.removeContext("/refused.mp4")
        files.bodies["/refused.mp4"] = film
        // Action 0 on a failed item is Resume, which starts the download over.
        tap(item, 0)
        waitFor { item.stateCode == 2 }
        assertArrayEquals(film, File(item.localPath).readBytes())
    }

    @Test
    fun aSourceTheHostLacksEndsFailedOnTheDownloadsScreen() {
        val item = start(files.url("/missing.mp4"))
        // A 404 is tried five times, a growing second apart, before the download fails.
        waitFor(30_000) { item.stateCode == 3 }
        assertEquals("download_http_404", item.error)
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = screen.supportFragmentManager.fragments.single() as app.download2.DownloadsFragment
        // The failed download is the only item, so the list has exactly one row, at position 0.
        val row = fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as app.download2.SecondaryItemHolder
        // The failed state's mark on the row: its status in the error colour.
        assertEquals(app.getColor(R.color.status_error), row.views.status.currentTextColor)
    }

    @Test
    fun hlsMasterTakesTheVariantOfTheChosenQualityAndItsAudio() {
        // The master playlist offers 640x360 and 1280x720 variants sharing audio group "a"; the
        // 720p quality passed to buildStartIntent selects the second.
        files.bodies["/m/master.m3u8"] = ("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Main\",DEFAULT=YES,URI=\"audio.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nlow.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"a\"\nhd.m3u8\n").toByteArray()
        files.bodies["/m/hd.m3u8"] = "#EXTM3U\n#EXTINF:4,\nhd.ts\n#EXT-X-ENDLIST\n".toByteArray()
        files.bodies["/m/audio.m3u8"] = "#EXTM3U\n#EXTINF:4,\nsound.aac\n#EXT-X-ENDLIST\n".toByteArray()
        files.bodies["/m/hd.ts"] = ByteArray(376).also { it[0] = 0x47; it[188] = 0x47 }
        files.bodies["/m/sound.aac"] = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x80.toByte(), 0x01, 0x7F, 0xFC.toByte())
        val item = start(files.url("/m/master.m3u8"))
        waitFor { item.stateCode == 2 }
        val release = File(item.localPath).parentFile!!
        val master = File(item.localPath).readText()
        // The stored master playlist keeps only the chosen variant.
        assertTrue(master, master.contains("RESOLUTION=1280x720") && !master.contains("640x360"))
        // The media playlists the stored master names are gathered from it so that their segment
        // files can be read.
        val media = Regex("[\\w-]+\\.m3u8").findAll(master).map { it.value }.toList()
        val segments = media.flatMap { File(release, it).readLines().filter { line -> line.isNotEmpty() && !line.startsWith("#") } }
        assertEquals(setOf(files.bodies["/m/hd.ts"]!!.toList(), files.bodies["/m/sound.aac"]!!.toList()), segments.map { File(release, it).readBytes().toList() }.toSet())
        // One video segment and one audio segment count as two of two.
        assertEquals(2 to 2, item.segmentsDone to item.segmentsTotal)
    }

    @Test
    fun overTheParallelLimitADownloadWaitsForTheRunningOne() {
        // The limit is stored as a string.
        SessionStore.sp.edit().putString("download_parallel_limit", "1").commit()
        try {
            files.holds["/film.mp4"] = CountDownLatch(1)
            val first = start(files.url("/film.mp4"))
            waitFor { first.stateCode == 0 && notification(first)?.actions?.size == 2 }
            val second = start(files.url("/film.mp4"), "Quay")
            // With a limit of 1 and the first download still held, the second is queued in state 4
            // rather than started.
            assertEquals(4, second.stateCode)
            files.holds.remove("/film.mp4")!!.countDown()
            // Both reaching 2 shows that the queued download started once the running one
            // finished.
            waitFor { first.stateCode == 2 && second.stateCode == 2 }
        } finally {
            SessionStore.sp.edit().remove("download_parallel_limit").commit()
        }
    }

    @Test
    fun preparedStartAnswersOnFirstBytesAndARepeatReusesTheDownload() {
        files.holds["/film.mp4"] = CountDownLatch(1)
        val activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val choice = DownloadCandidate(files.url("/title/7"), files.url("/film.mp4"), "720p", "video/mp4", emptyMap(), "progressive", "")
        // What the title screen's download action hands on once its check of the stream is done.
        fun request() = CoroutineScope(Dispatchers.IO).async {
            val intent = DownloadUtils.buildStartIntent(activity, "movie", "Harbor", "Main", -1, "720p", listOf(choice.sourcePage), "", -1, "Main")
            // startDownload runs on an IO coroutine, because the second request's result can
            // arrive while the first request's call is still waiting.
            DownloadUtils.startDownload(activity, DownloadUtils.putWorkId("7", intent), TrackSegment(choice, ArrayList(), System.nanoTime()))
        }
        val first = request()
        // startDownload starts the service through the context; the shadow application records the
        // intent, and deliver() hands it to the service.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        deliver(shadowOf(app).nextStartedService)
        waitFor { DownloadService.items.size == 1 }
        // The id of the single item the first request created; the second request must reuse it.
        val id = DownloadService.items.keys.single()
        val second = request()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        deliver(shadowOf(app).nextStartedService)
        waitFor { second.isCompleted }
        // The repeat request returns at once: the existing id, download_waiting_for_bytes and
        // false, with no second item.
        assertEquals(DownloadStartResult("download_waiting_for_bytes", id, false), second.getCompleted())
        // The first call returns only once the file's first bytes arrive, and the latch still
        // holds them back.
        assertFalse(first.isCompleted)
        files.holds.remove("/film.mp4")!!.countDown()
        waitFor { first.isCompleted && DownloadService.items[id]!!.stateCode == 2 }
        // Once the bytes flow, the first call returns an empty code, the same id and true.
        assertEquals(DownloadStartResult("", id, true), first.getCompleted())
    }
}
