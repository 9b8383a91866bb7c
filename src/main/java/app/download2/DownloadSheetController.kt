/*
 * Coordinates the per-episode download flow around a host activity: showServerPicker opens a
 * bottom sheet of servers, a pick launches loadServer, and startDownloadOf shows a message dialog
 * while downloadJob runs the launcher. The shared state is the finished flag and the SessionStore
 * generation captured at construction. isActive reads both together with the activity lifecycle.
 * finish sets the flag once, so onResult runs at most once, and not at all if the generation
 * changed or the activity is destroyed. serverDialog holds the single message dialog, which
 * dismissDialog closes before a new dialog replaces it.
 */
package app.download2

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.library.SessionStore
import app.ui2.MessageDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.data.remote.ServerResolver
import com.garvenix.orgs.databinding.SheetServersBinding
import com.garvenix.orgs.ui.player.ServerAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the download flow for one episode: server picker -> stream extraction
 * -> quality picker -> download. Every stage checks [isActive] first and ends
 * the flow through [finish] otherwise.
 *
 * @param host the activity to bind dialogs and lifecycle to.
 * @param servers the sources listed in the server picker.
 * @param onResult called once with whether the flow succeeded.
 */
class DownloadSheetController(
    internal val host: AppCompatActivity,
    val poster: Poster,
    private val servers: ArrayList<Source>,
    val episode: Episode?,
    private val episodeIndex: Int,
    private val programId: Int,
    private val onResult: (success: Boolean) -> Unit,
) {
    // Guards `finish` against double invocation.
    private var finished = false
    /**
     * The message dialog for the chosen server; null when none is shown.
     */
    private var serverDialog: MessageDialog? = null

    // Jobs started by this flow.
    @JvmField var serverJob: Job? = null
    /**
     * Cancelled from the message dialog's cancel action.
     */
    @JvmField var downloadJob: Job? = null
    /**
     * Captured once; when SessionStore.sessionGeneration moves on, isActive turns false and finish
     * suppresses onResult.
     */
    private val startGeneration: Long = SessionStore.sessionGeneration

    // Shows a message dialog for the server and starts the download of [picked].
    @JvmName("startDownloadOf")
    internal fun startDownloadOf(sourceIndex: Int, source: Source, picked: StreamChoice) {
        if (!isActive()) {
            finish(false)
            return
        }
        // Closes the previous message dialog before serverDialog is overwritten, so no dialog is
        // left open without a reference.
        dismissDialog()
        val activityCtx = host
        val dialog = MessageDialog(activityCtx)
        serverDialog = dialog
        dialog.dialogJob = {
            downloadJob?.cancel()
            finish(false)
        }
        dialog.show(ServerConfigManager.resolveServerName(sourceIndex, source))
        // Runs in the activity's lifecycleScope, so it is cancelled with the activity.
        downloadJob = activityCtx.lifecycleScope.launch {
            DownloadAction(picked, this@DownloadSheetController, dialog, sourceIndex, source).run(this)
            // The closing UI work and finish run on the main thread; immediate skips a redispatch
            // when already there.
            withContext(Dispatchers.Main.immediate) {
                // The flow may have been cancelled or the session changed while the download was
                // starting.
                if (!isActive()) {
                    finish(false)
                    return@withContext
                }
                dialog.dialog.dismiss()
                serverDialog = null
            }
        }
    }

    @JvmName("showServerPicker")
    internal fun showServerPicker() {
        if (!isActive()) {
            finish(false)
            return
        }
        val title = poster.title
        val onCancel = { finish(false) }
        // Dismisses any message dialog and starts stream extraction for the picked server in
        // serverJob.
        val onSelected = { sourceIndex: Int, source: Source ->
            dismissDialog()
            serverJob = host.lifecycleScope.launch { loadServer(sourceIndex, source) }
        }
        val activity = host
        var sheet: BottomSheetDialog? = null
        // The sheet opens only for a started, live activity with at least one server; otherwise
        // sheet stays null and the flow finishes as a failure below.
        if (!activity.isDestroyed && !activity.isFinishing &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !servers.isEmpty()
        ) {
            val manager = DownloadDialogs.sheetManager
            // If the manager reports a sheet already open, no second one is created and this flow
            // finishes as a failure.
            if (!manager.isSheetOpen(activity)) {
                val dialog = BottomSheetDialog(activity)
                val binding = SheetServersBinding.inflate(activity.layoutInflater)
                val root = binding.root
                root.tag = "download_server_sheet"
                binding.sheetTitle.setText(R.string.download_choose_server)
                binding.sheetSubtitle.text = title
                binding.sheetMessage.setText(R.string.download_server_hint)
                binding.sheetBadge.visibility = View.GONE
                binding.sheetAction.visibility = View.GONE
                binding.sheetToggle.visibility = View.GONE
                val list = binding.sheetList
                list.tag = "download_picker_choices"
                val close = binding.sheetClose
                close.tag = "download_picker_close"
                close.setOnClickListener { dialog.dismiss() }
                // Mutable holders shared by the adapter, dismiss handler and refresh calls; picked
                // tells a dismiss after a pick from a user cancel.
                val picked = Ref.BooleanRef()
                val cancelled = Ref.BooleanRef()
                // Starts as a snapshot of servers and is passed by reference to both the first
                // fill and later rebinds.
                val selected = Ref.ObjectRef<ArrayList<Source>?>()
                selected.element = ServerResolver.snapshot(servers)
                val adapter = ServerAdapter { sourceIndex: Int, source: Source ->
                    picked.element = true
                    dialog.dismiss()
                    onSelected(sourceIndex, source)
                }
                list.layoutManager = LinearLayoutManager(activity)
                list.adapter = adapter
                DownloadDialogs.refreshSourceList(binding, selected, servers, adapter)
                dialog.setContentView(root)
                manager.setDismissHandler({
                    // A dismiss without a pick cancels the flow, once.
                    if (!picked.element && !cancelled.element) {
                        cancelled.element = true
                        onCancel()
                    }
                }, dialog, activity)
                dialog.setOnShowListener { dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
                // Server updates are observed only when the sheet actually showed; otherwise sheet
                // stays null.
                if (manager.show(dialog)) {
                    ServerResolver.observe(RebindServersFunction(binding, selected, servers, adapter), dialog, activity)
                    sheet = dialog
                }
            }
        }
        if (sheet == null) finish(false)
    }

    internal fun dismissDialog() {
        // Dismisses only a showing dialog, but always clears the reference.
        serverDialog?.let { if (it.dialog.isShowing) it.dialog.dismiss() }
        serverDialog = null
    }

    @JvmName("finish")
    internal fun finish(success: Boolean) {
        // Later calls, e.g. from both a cancel handler and a finishing job, do nothing.
        if (finished) return
        finished = true
        dismissDialog()
        // finished stays set even when onResult is skipped, so a stale flow can never report
        // later.
        if (startGeneration != SessionStore.sessionGeneration || host.isDestroyed) return
        onResult(success)
    }

    // What DownloadAction reads from the flow that runs it.
    internal fun getActivity(): AppCompatActivity = host

    internal fun getMedia(): Poster = poster

    internal fun setDialog(dialog: MessageDialog) {
        serverDialog = dialog
    }

    internal val episodeNumber: Int
        get() = episode?.number ?: 0

    internal fun getEpisodeIndex(): Int = episodeIndex

    // The names app/account/AdViewHolder.kt (kind 5) gives the host, the message dialog and serverJob.
    internal val activity: AppCompatActivity
        @JvmName("hostActivity") get() = host

    internal var dialog: MessageDialog?
        @JvmName("messageDialog") get() = serverDialog
        @JvmName("replaceMessageDialog") set(value) { serverDialog = value }

    internal var serverSheet: Job?
        get() = serverJob
        set(value) { serverJob = value }

    @JvmName("isActive")
    internal fun isActive(): Boolean =
        !finished && startGeneration == SessionStore.sessionGeneration &&
            !host.isDestroyed && !host.isFinishing &&
            host.lifecycle.currentState != Lifecycle.State.DESTROYED
}
