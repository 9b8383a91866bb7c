/*
 * Drives the detail screen's download button with Robolectric against local API and media test
 * servers, checking the unlock gate sheet, the server-choice sheet that follows it and the
 * downloads screen at the end. Each test first calls start, which sets up the key store and prefs,
 * serves the posters, home and points JSON, registers the user and reports a Wi-Fi network.
 * openGate then builds the detail activity and clicks download to get the gate's bottom sheet.
 * downloadFromTheFirstServer picks the server sheet's first row and runs the started service by
 * hand. tearDown restores the ad config and clears the static state the tests share:
 * DownloadService.items and FileProvider's cached roots.
 */
package com.garvenix.orgs.ui.detail

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import api.ApiServer
import app.ads.AdManager
import app.library.SessionStore
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.R
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import app.download2.DownloadsFragment
import app.download2.EpisodeItem
import app.download2.Group
import app.detail.EpisodeViewHolder
import app.home.HomeFragment
import app.home.SectionRowHolder
import com.garvenix.orgs.ui.MainActivity
import app.download2.Movie
import com.garvenix.orgs.ui.account.AccountTestServer
import com.google.android.material.bottomsheet.BottomSheetDialog
import files.MediaFileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import testing.TestApi
import testing.TestKeyStore

/** The detail screen's download action: the unlock gate (points or a rewarded ad), then the download. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DownloadGateTest {
    /**
     * A getter, so each read returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by start and stopped in tearDown, so every test must call start first, or tearDown
     * fails on the uninitialised lateinit.
     */
    private lateinit var server: ApiServer
    /**
     * Started as the test instance is built, and JUnit builds one instance per test method, so
     * each test has its own media server; tearDown closes it.
     */
    private val files = MediaFileServer().start()
    /**
     * Captured at construction so tearDown can put back the shared ad config that a test replaces,
     * as the series test does.
     */
    private val savedAds = AdManager.config

    // The API stand-in with a film whose source the media stand-in serves, and kim's 80 points against a download's 50.
    private fun start(user: String, posters: String? = null) {
        TestKeyStore.install()
        // The null receiver sets SessionStore's private static field, pointing the session code at
        // the same prefs file the app reads.
        SessionStore::class.java.getDeclaredField("sp").apply { isAccessible = true }
            .set(null, app.getSharedPreferences("garvenix_prefs_v2", 0))
        // A 50,000-byte body cycling through the values 0..250, with "ftyp" copied to offset 4
        // where an MP4 file's first box names its type; the episode test later checks that the
        // saved file is exactly this long.
        files.bodies["/harbor.mp4"] = ByteArray(50_000) { (it % 251).toByte() }.also { "ftyp".toByteArray().copyInto(it, 4) }
        // Film 7's source is served by the media server, while film 9 points at a path that
        // files.bodies never receives, so its download fails; passing posters replaces both films.
        server = TestApi.start(
            mapOf(
                "posters.json" to (posters ?: """[{"id":"7","type":"movie","title":"Harbor","sources":[{"id":1,"title":"Main","type":"mp4","url":"${files.url("/harbor.mp4")}"}]},
                    {"id":"9","type":"movie","title":"Quay","sources":[{"id":2,"title":"Main","type":"mp4","url":"${files.url("/missing.mp4")}"}]}]"""),
                "home.json" to """[{"id":1,"title":"New","viewType":"row","ids":["8"]}]""",
                "points.json" to """{"costs": {"download": 50}, "minutes": {"download": 60}, "balances": {"kim": 80}}""",
            ),
            // A destination chosen before: the app's own storage.
            mapOf("download_destination_default_v2" to ""),
        )
        // The user decides the balance, since the points JSON lists only one account; any other
        // user has no points to spend.
        AccountTestServer.register(user, "secret1")
        // The items map is shared by every test, so it is emptied before the run as well as in
        // tearDown.
        DownloadService.items.clear()
        // On Wi-Fi (the default "Wi-Fi only" setting).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Builds capabilities with Wi-Fi transport and internet access and attaches them to the
        // active network, so the Wi-Fi-only check lets downloads start.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        // Without this, a rewarded-unit config set by one test would stay in the shared AdManager
        // for the tests after it.
        AdManager.config = savedAds
        server.stop()
        files.close()
        DownloadService.items.clear()
        // FileProvider keeps its roots per process; the next test's storage folders are its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Waits until loadState is ready before clicking, because the button only acts once the post
     * is loaded; the cast fails if the latest dialog is not a bottom sheet.
     */
    private fun openGate(postId: String = "7"): Pair<DetailActivity, BottomSheetDialog> {
        val intent = Intent(app, DetailActivity::class.java).putExtra("post_id", postId)
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        AccountTestServer.waitFor { activity.loadState.ready }
        activity.binding.actionDownload.performClick()
        return activity to ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /**
     * The server sheet is the latest bottom sheet that is showing and has no gate root, so this
     * returns null while the gate is still on top or once the sheet has closed.
     */
    private fun serverSheet(): BottomSheetDialog? =
        (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.takeIf { it.isShowing && it.findViewById<View>(R.id.download_gate_root) == null }

    @Test
    fun tooFewPointsAndNoAdFillTakeTheGatesFallbackToTheServerSheet() {
        // This user has no entry in the balances map, so the points button cannot cover the
        // 50-point cost.
        start("sam")
        val (_, gate) = openGate()
        gate.findViewById<View>(R.id.download_gate_points)!!.performClick()
        // Paying with points fails with a toast only; the assertion below checks that the gate
        // stays open for another choice.
        AccountTestServer.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("You need") == true }
        assertTrue(gate.isShowing)
        // The ads stand-in never fills: the fallback ("open" unless the ad config says "block") lets the download go on.
        gate.findViewById<View>(R.id.download_gate_ad)!!.performClick()
        AccountTestServer.waitFor { serverSheet() != null }
        // Opening the server sheet closes the gate.
        assertTrue(!gate.isShowing)
    }

    @Test
    fun withSeriesUnitsTheAdButtonWaitsForTheSeriesThenItsFallbackOpensTheServerSheet() {
        start("sam")
        // The ad centre names a rewarded unit for the gate's series; the ads stand-in never fills it.
        AdManager.config = AdManager.parseConfig(System.currentTimeMillis(),
            """{"results":{"download_gate":{"ads":[{"ad_type":"rewarded","rewarded_unit_id":"ca-app-pub-1/d1"}]}}}""")!!
        val (activity, gate) = openGate()
        // Idling the main looper lets the gate's preload of the series finish before its status
        // text is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The preloaded series ended empty: the button keeps its label and the status says so.
        assertEquals(activity.getString(R.string.ad_unlock_finished), gate.findViewById<TextView>(R.id.download_gate_status)!!.text.toString())
        gate.findViewById<View>(R.id.download_gate_ad)!!.performClick()
        // The click waits on the series first and only then falls back to the single-ad path.
        AccountTestServer.waitFor { serverSheet() != null }
        // The series was asked first (GateStateCoroutine's waiting state), then the single ad's fallback went on.
        assertEquals(activity.getString(R.string.download_starting), gate.findViewById<TextView>(R.id.download_gate_title)!!.text.toString())
    }

    /** Picks the server sheet's first row and runs the download service it starts until [finished]. */
    private fun downloadFromTheFirstServer(activity: android.app.Activity, finished: () -> Boolean) {
        AccountTestServer.waitFor { serverSheet() != null }
        // Called only after the wait above, so the non-null assertion holds.
        val list = serverSheet()!!.findViewById<RecyclerView>(R.id.servers_sheet_list)!!
        // Measuring and laying out by hand makes the adapter bind row 0; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row click only records a start request on the activity.
        AccountTestServer.waitFor { shadowOf(activity).peekNextStartedService() != null }
        // Robolectric does not run started services on its own, so the service is built from the
        // recorded intent and startCommand is called here.
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        AccountTestServer.waitFor(finished)
        // Destroyed once finished holds, so the service does not outlive the test.
        service.destroy()
    }

    @Test
    fun enoughPointsUnlockAndTheDownloadFinishesInTheDownloadsList() {
        // This user's 80 points cover the 50-point download.
        start("kim")
        val (activity, gate) = openGate()
        gate.findViewById<View>(R.id.download_gate_points)!!.performClick()
        // The wait ends when the Harbor item reaches stateCode 2, the value these tests use for a
        // finished download.
        downloadFromTheFirstServer(activity) { DownloadService.items.values.any { it.title == "Harbor" && it.stateCode == 2 } }
        // The unlock holds until its end (an hour): the next download skips the gate for the server sheet.
        val first = ShadowDialog.getLatestDialog()
        activity.binding.actionDownload.performClick()
        // A server sheet that is not first shows the second click skipped the gate and opened a
        // new sheet straight away.
        AccountTestServer.waitFor { serverSheet().let { it != null && it !== first } }
        // The drawer's Downloads entry opens DownloadsActivity, which lists the finished film.
        val downloads = Robolectric.buildActivity(DownloadsActivity::class.java, Intent(app, DownloadsActivity::class.java)).setup().get()
        // Idling lets the fragment load DownloadService.items into its adapter.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = downloads.supportFragmentManager.fragments.single() as DownloadsFragment
        assertEquals(listOf("Harbor"), fragment.adapter.items.filterIsInstance<Movie>().map { it.item.title })
    }

    @Test
    fun aSourceTheMediaServerLacksFailsAndTheServerSheetComesBack() {
        start("kim")
        // Film 9's source URL is a path with no body on the media server.
        val (activity, gate) = openGate("9")
        gate.findViewById<View>(R.id.download_gate_points)!!.performClick()
        AccountTestServer.waitFor { serverSheet() != null }
        val first = serverSheet()!!
        val list = first.findViewById<RecyclerView>(R.id.servers_sheet_list)!!
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A new server sheet that replaces first shows the failed download reopened the choice of
        // server.
        AccountTestServer.waitFor { serverSheet().let { it != null && it !== first } }
        assertEquals(activity.getString(R.string.tv_download_failed), ShadowToast.getTextOfLatestToast())
        // No service start was recorded and no item was added, so a failed source leaves nothing
        // behind.
        assertEquals(null, shadowOf(activity).peekNextStartedService())
        assertTrue(DownloadService.items.isEmpty())
    }

    /**
     * An exact 1080x1920 measure and layout, so a RecyclerView creates and binds its visible rows.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun anEpisodeRowsDownloadButtonUnlocksAndTheEpisodeArrivesInTheDownloadsScreenWhichOpensIt() {
        // A series with two episodes whose sources are both the served file; passing posters
        // replaces the default films.
        start("kim", """[{"id":"8","type":"serie","title":"Meadow","seasons":[{"id":1,"title":"S1","episodes":[
            {"id":"8-1","number":1,"title":"One","sources":[{"id":3,"title":"Main","type":"mp4","url":"${files.url("/harbor.mp4")}"}]},
            {"id":"8-2","number":2,"title":"Two","sources":[{"id":4,"title":"Main","type":"mp4","url":"${files.url("/harbor.mp4")}"}]}]}]}]""")
        // From the main screen's poster to the series' detail screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // Home sections load asynchronously, so the wait lasts until the first fragment has any.
        AccountTestServer.waitFor { (main.getFragment(0) as? HomeFragment)?.sections?.isNotEmpty() == true }
        val home = (main.getFragment(0) as HomeFragment).binding!!.recyclerView
        layout(home)
        // The first home row holds a nested poster list, which is laid out in turn so its first
        // card exists.
        val cards = (home.findViewHolderForAdapterPosition(0) as SectionRowHolder).binding.posterList as RecyclerView
        layout(cards)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The card click only records the intent; the detail activity is built from it here.
        val activity = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The second episode's row (EpisodeAdapter's full row) and its download button.
        val rows = activity.binding.rvEpisodes
        // Layout is repeated inside the wait because the episodes arrive asynchronously; position
        // 1 is the second episode, titled Two.
        AccountTestServer.waitFor { layout(rows); (rows.findViewHolderForAdapterPosition(1) as? EpisodeViewHolder)?.binding?.titleText?.text?.toString() == "Two" }
        val button = (rows.findViewHolderForAdapterPosition(1) as EpisodeViewHolder).binding.actionButton
        // A width above zero shows the button really takes up space in the laid-out row.
        assertTrue(button.isShown && button.width > 0)
        button.performClick()
        // The gate is found by its root view, since other bottom sheets may also be the latest
        // dialog.
        AccountTestServer.waitFor { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.findViewById<View>(R.id.download_gate_root) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.download_gate_points)!!.performClick()
        downloadFromTheFirstServer(activity) { DownloadService.items.values.any { it.stateCode == 2 } }
        // single() also checks that only one download was made.
        val item = DownloadService.items.values.single()
        // Cutting at the last underscore leaves the series title plus E2 for episode 2, and the
        // length 50_000 matches the served body.
        assertEquals("Meadow_E2" to 50_000L, java.io.File(item.localPath).let { it.name.substringBeforeLast('_') to it.length() })
        // The downloads screen shows the series' folder; its episode opens the file through the provider.
        val downloads = Robolectric.buildActivity(DownloadsActivity::class.java, Intent(app, DownloadsActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = downloads.supportFragmentManager.fragments.single() as DownloadsFragment
        val folder = fragment.binding!!.recyclerView
        // Before it is opened, the series appears as one folder named after the show.
        assertEquals(listOf("Meadow"), fragment.adapter.items.filterIsInstance<Group>().map { it.title })
        // Clicking the folder row opens it, so the list then holds its episode rows.
        folder.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(item.id), fragment.adapter.items.filterIsInstance<EpisodeItem>().map { it.item.id })
        // The list is laid out again so the episode row's holder is bound before it is looked up.
        layout(folder)
        folder.findViewHolderForAdapterPosition(fragment.adapter.items.indexOfFirst { it is EpisodeItem })!!.itemView.performClick()
        // The file is looked up off the main thread, so the chooser is waited for.
        AccountTestServer.waitFor { shadowOf(downloads).peekNextStartedActivity() != null }
        val chooser = shadowOf(downloads).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The saved copy in the gallery (the export of the finished file).
        assertEquals("content://media/external_primary/video/media/1", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
    }
}
