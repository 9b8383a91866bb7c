/*
 * Tests the downloads screen against DownloadService.items filled by hand, without running a
 * download. setUp adds one finished film (id 1) and two finished episodes of one show (ids 2 and
 * 3), each with a 64-byte file in filesDir. open builds DownloadsActivity and returns its single
 * DownloadsFragment. The tests click rows, row menus and header buttons, find dialog actions by
 * view tag, and check the adapter's items, the shared map, files and the intents that were
 * started. tearDown empties the shared map.
 */
package com.garvenix.orgs.ui.downloads

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import android.widget.TextView
import app.download.DownloadItem
import app.download2.ButtonHolder
import app.download2.DownloadsFragment
import app.download2.EpisodeItem
import app.download2.Group
import app.download2.Movie
import app.download2.SecondaryItemHolder
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.AccountTestServer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import com.garvenix.orgs.R

/** The downloads screen lists DownloadService's items: films, and episodes folded under their show. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GarveNixApp::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DownloadsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a finished item (stateCode 2, exportStatus "ready") with a 64-byte file named
     * title_id.mp4 and puts it in the shared map under its id, replacing any item with the same
     * id.
     */
    private fun download(id: Int, kind: String, title: String, episode: String = "", number: Int = -1) = DownloadItem().apply {
        this.id = id
        this.kind = kind
        this.title = title
        this.episode = episode
        this.number = number
        stateCode = 2
        exportStatus = "ready"
        localPath = File(app.filesDir, "${title}_$id.mp4").apply { writeBytes(ByteArray(64)) }.path
        DownloadService.items[id] = this
    }

    @Before
    fun setUp() {
        DownloadService.items.clear()
        DownloadService.started = true
        download(1, "movie", "Harbor")
        // Episode 2 goes in before Episode 1, so the later 3, 2 order must come from the episode
        // numbers and not from the order they were added.
        download(2, "episode", "Meadow", "Episode 2", 2)
        download(3, "episode", "Meadow", "Episode 1", 1)
    }

    @After
    fun tearDown() = DownloadService.items.clear()

    // Opened as the drawer's Downloads entry opens it.
    private fun open(): DownloadsFragment {
        val activity = Robolectric.buildActivity(DownloadsActivity::class.java, Intent(app, DownloadsActivity::class.java)).setup().get()
        // Idling lets the fragment build its list before it is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.single() as DownloadsFragment
    }

    @Test
    fun listShowsFilmsAndAShowFolderThatOpensOnItsEpisodes() {
        val fragment = open()
        val list = fragment.binding!!.recyclerView
        assertEquals(listOf("Harbor"), fragment.adapter.items.filterIsInstance<Movie>().map { it.item.title })
        // The two episodes fold into one Group, so single() also checks that no second folder
        // exists.
        val group = fragment.adapter.items.filterIsInstance<Group>().single()
        assertEquals("Meadow" to 2, group.title to group.count)
        // Position 1 is the Group row after the film; scrolling makes sure its holder is bound.
        list.scrollToPosition(1)
        shadowOf(Looper.getMainLooper()).idle()
        val holder = list.findViewHolderForAdapterPosition(1) as ButtonHolder
        assertEquals("Meadow", (holder.binding.title as TextView).text.toString())

        holder.binding.root.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The opened folder lists its episodes by number: id 3 (Episode 1) before id 2 (Episode
        // 2).
        assertEquals(listOf(3, 2), fragment.adapter.items.filterIsInstance<EpisodeItem>().map { it.item.id })
    }

    @Test
    fun deleteChosenInTheRowsMenuRemovesTheDownloadAndItsFile() {
        val fragment = open()
        val file = File(DownloadService.items[1]!!.localPath)
        // Position 0 is the film's row.
        val row = fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder
        row.views.root.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet opens sized to its rows, expanded (SizeOnShowListener).
        val behavior = (ShadowDialog.getLatestDialog() as com.google.android.material.bottomsheet.BottomSheetDialog).behavior
        // The pair checks both the state and skipCollapsed, so the sheet opens fully and never
        // stops half-open.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED to true, behavior.state to behavior.skipCollapsed)
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewWithTag<TextView>("downloads_action_delete").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The delete removes both the map entry and the file, and the list keeps only the show's
        // Group.
        assertEquals(null, DownloadService.items[1])
        assertFalse(file.exists())
        assertEquals(listOf("Meadow"), fragment.adapter.items.map { (it as Group).title })
    }

    @Test
    fun aFailedFilmsRowSaysItFailed() {
        // Changed before open, so the row is bound with stateCode 3 and no export status.
        DownloadService.items[1]!!.apply { stateCode = 3; exportStatus = "" }
        val row = open().binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder
        assertEquals(app.getString(com.garvenix.orgs.R.string.download_status_error), row.views.status.text.toString())
    }

    @Test
    fun aFinishedFilmsRowOpensItsFileThroughTheProvider() {
        // FileProvider keeps its roots per process; each test has a files folder of its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val fragment = open()
        val row = fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder
        row.views.root.performClick()
        // The file is looked up off the main thread.
        AccountTestServer.waitFor { shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null }
        val chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The provider URI is built from the provider's authority, its files root and the file
        // name that download(1, ...) wrote.
        assertEquals("content://com.garvenix.orgss.provider/files/Harbor_1.mp4", view.data.toString())
    }

    @Test
    fun aFinishedFilmsLocationButtonSavesAFileNotFoundInTheGallery() {
        // Robolectric's resolver numbers MediaStore inserts from 1; the saved copy lands here.
        val saved = ByteArrayOutputStream()
        val entry = Uri.parse(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString() + "/1")
        // Registering the stream captures the bytes the export writes to that entry.
        shadowOf(app.contentResolver).registerOutputStream(entry, saved)
        val fragment = open()
        val row = fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder
        row.views.location.performClick()
        // The gallery copy is looked up off the main thread; none is found, so the sheet offers to save.
        AccountTestServer.waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag<TextView>("downloads_action_save") != null }
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<TextView>("downloads_action_save").performClick()
        // Waits until all 64 bytes of the film's file are written and exportStatus reads ready.
        AccountTestServer.waitFor { saved.size() == 64 && DownloadService.items[1]!!.exportStatus == "ready" }
        // The item records the gallery entry it was saved to.
        assertEquals(entry.toString(), DownloadService.items[1]!!.exportUri)
    }

    @Test
    fun locationInTheRowsMenuShowsWhereTheFileIsAsTheRowsButtonDoes() {
        val fragment = open()
        (fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder).views.root.performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<TextView>("downloads_action_location").performClick()
        // No gallery copy is found, so the sheet offers to save it.
        AccountTestServer.waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag<TextView>("downloads_action_save") != null }
    }

    // The header's buttons (DownloadActionListener).
    @Test
    fun theSelectionModeButtonShowsTheChecksAndTheBarAndATapSelectsARow() {
        val fragment = open()
        fragment.binding!!.selectModeButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, fragment.binding!!.selectionBar.visibility)
        val row = fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder
        assertEquals(View.VISIBLE, row.views.check.visibility)
        row.views.root.performClick()
        // In selection mode a tap selects id 1 instead of opening the file.
        assertEquals(setOf(1), fragment.adapter.selectedIds)
    }

    @Test
    fun theStorageMenusClearConfirmedDeletesEveryDownload() {
        val fragment = open()
        fragment.binding!!.storageButton.performClick()
        // Clear asks again in a second dialog, which the next steps confirm.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<TextView>("downloads_action_clear").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<TextView>("downloads_action_confirm").performClick()
        // Idling inside the wait lets results posted to the main thread land until the adapter is
        // empty.
        AccountTestServer.waitFor { shadowOf(Looper.getMainLooper()).idle(); fragment.adapter.items.isEmpty() }
        assertEquals(emptyMap<Int, DownloadItem>(), DownloadService.items.toMap())
    }

    @Test
    fun theDownloadSettingsLimitShowsInTheCountLabel() {
        val fragment = open()
        fragment.binding!!.downloadSettingsButton.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals(fragment.getString(com.garvenix.orgs.R.string.downloads_concurrent_fmt, 2), fragment.binding!!.countLabel.text.toString())
    }

    @Test
    fun theHomeButtonOpensTheMainScreensHome() {
        val fragment = open()
        fragment.binding!!.homeButton.performClick()
        val next = shadowOf(fragment.requireActivity()).nextStartedActivity
        // The intent targets MainActivity with kc_open_section set to home.
        assertEquals(MainActivity::class.java.name to "home", next.component!!.className to next.getStringExtra("kc_open_section"))
    }

    @Test
    fun openInTheRowsMenuStartsTheDownloadAgainWhereTheUserPicks() {
        val fragment = open()
        val row = fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder
        row.views.root.performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<TextView>("downloads_action_open").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The destination sheet (pickDestination): its first row is the app's storage.
        val storage = fragment.getString(R.string.destination_app_storage)
        val rows = ArrayList<View>()
        // findViewsWithText matches parts of a label regardless of case, so single keeps only the
        // view whose whole text is the label.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(rows, storage, View.FIND_VIEWS_WITH_TEXT)
        rows.single { (it as TextView).text.toString() == storage }.performClick()
        AccountTestServer.waitFor { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        // An empty tree extra marks the app's own storage as the destination; the title extra
        // carries the film's title.
        assertEquals("com.garvenix.orgs.download.START" to "", start.action to start.getStringExtra("sd_download_destination_tree"))
        assertEquals("Harbor", start.getStringExtra("title"))
    }

    @Test
    fun closingTheDestinationSheetEndsTheStartWithNothingStarted() {
        val fragment = open()
        // Waits for the total size so the coroutine that computes it has ended before the jobs are
        // counted.
        AccountTestServer.waitFor { fragment.totalSizeBytes != null }
        // children is a sequence that is read again on each count, so the later count sees the
        // jobs running at that moment.
        val jobs = fragment.viewLifecycleOwner.lifecycleScope.coroutineContext.job.children
        val running = jobs.count()
        (fragment.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as SecondaryItemHolder).views.root.performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<TextView>("downloads_action_open").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing the sheet, instead of picking a destination, is what ends the start.
        ShadowDialog.getLatestDialog().dismiss()
        // The sheet's DismissListener (kind 0) resumes the pick with null: the start's coroutine ends.
        AccountTestServer.waitFor { jobs.count() == running }
        // Nothing was started, so the dismissed pick launched no download.
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }
}
