/*
 * Robolectric tests of the rules the download jobs rely on: how DownloadUtils saves and reloads
 * the download list, how DownloadService.verifyFileStatic judges a finished file, and how
 * canDownloadOnNetwork reads the Wi-Fi-only setting. DownloadService.items is a map shared by the
 * whole process, and the started flag lives alongside it, so setUp and tearDown reset both.
 * tearDown also removes the Wi-Fi-only preference so that later tests see its default. The list
 * test writes items with persistDownloads, clears the map and reads the list back with
 * loadDownloads, then compares the states that come back.
 */
package com.garvenix.orgs.data.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.download.DownloadException
import app.download.DownloadItem
import app.download.DownloadUtils
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** The rules under the download jobs: the saved list, the finished-file check and the Wi-Fi-only setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DownloadRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The map outlives each test, so items left over from another test would be saved and
        // reloaded with this one's.
        DownloadService.items.clear()
        DownloadService.started = false
    }

    @After
    fun tearDown() {
        DownloadService.items.clear()
        // commit() writes synchronously, so the next test already finds the key absent and reads
        // the default.
        SessionStore.sp.edit().remove("download_wifi_only").commit()
    }

    @Test
    fun savedListComesBackQueuedPausedOrDropped() {
        // Each item goes into DownloadService.items under its id, because persistDownloads saves
        // what that map holds.
        fun save(id: Int, state: Int, more: DownloadItem.() -> Unit = {}) = DownloadItem().apply {
            this.id = id
            title = "T$id"
            // The test only saves and reloads this item, so its loopback URL is never fetched.
            sourceUrl = "http://127.0.0.1:9/$id.mp4"
            stateCode = state
            more()
            DownloadService.items[id] = this
        }
        save(1, 0) // running when the process ended
        save(2, 1) { pauseRequested = true } // paused by the user
        save(3, 3) { failed = true } // failed: never written
        save(4, 2) // finished, but no stored copy anywhere
        save(5, 2) { localPath = "/movies/5.mp4"; exportStatus = "pending" } // export cut off
        assertTrue(DownloadUtils.persistDownloads(app, emptySet(), true))
        DownloadService.items.clear()

        DownloadUtils.loadDownloads(app)
        // Traced per saved state: item 1 was running (0) and comes back as 4, item 2 paused (1)
        // stays 1, failed item 3 and item 4 (finished with no stored copy) are dropped, and item 5
        // stays finished (2).
        assertEquals(mapOf(1 to 4, 2 to 1, 5 to 2), DownloadService.items.mapValues { it.value.stateCode })
        // The export of item 5 that was still pending when the process ended is reported as
        // unavailable, with its own error code.
        assertEquals("unavailable" to "download_gallery_interrupted", DownloadService.items[5]!!.let { it.exportStatus to it.exportError })
    }

    @Test
    fun finishedFileMustBeWholeMedia() {
        val file = File(app.filesDir, "v.mp4")
        // verifyFileStatic returns normally for a file it accepts; for a refused file, the
        // exception message carries the code.
        fun code(item: DownloadItem): String? = try {
            DownloadService.verifyFileStatic(item)
            null
        } catch (e: DownloadException) {
            e.message
        }
        // "ftyp" at offset 4 is where an MP4 file's first box type sits. With 100 bytes on disk,
        // totalBytes 100 is accepted, while 200 gives download_incomplete_media.
        file.writeBytes(ByteArray(100).also { "ftyp".toByteArray().copyInto(it, 4) })
        assertEquals(null, code(DownloadItem().apply { localPath = file.path; totalBytes = 100 }))
        assertEquals("download_incomplete_media", code(DownloadItem().apply { localPath = file.path; totalBytes = 200 }))
        // Text with no box type at offset 4 is refused as unsupported media, whatever its length.
        file.writeText("<html>sign in first</html>")
        assertEquals("download_unsupported_media", code(DownloadItem().apply { localPath = file.path }))
        val playlist = File(app.filesDir, "index.m3u8").apply { writeText("#EXTM3U\n") }
        // An HLS item with 1 of its 2 segments done is refused even though its playlist file
        // exists.
        assertEquals("download_hls_incomplete", code(DownloadItem().apply { localPath = playlist.path; isHls = true; segmentsDone = 1; segmentsTotal = 2 }))
    }

    @Test
    fun wifiOnlySettingHoldsDownloadsOnCellular() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // The shadow network reports a cellular transport with internet access, so only the
        // Wi-Fi-only setting can hold downloads back.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        val controller = Robolectric.buildService(DownloadService::class.java).create()
        try {
            // With the key absent, the default setting holds downloads on cellular; storing false
            // lets them run.
            assertFalse(DownloadUtils.canDownloadOnNetwork(controller.get()))
            SessionStore.sp.edit().putBoolean("download_wifi_only", false).commit()
            assertTrue(DownloadUtils.canDownloadOnNetwork(controller.get()))
        } finally {
            // Destroyed in finally so the service never outlives a failing assertion.
            controller.destroy()
        }
    }
}
