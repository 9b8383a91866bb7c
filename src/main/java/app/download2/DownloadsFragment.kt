/*
 * Shows the downloads held in DownloadService as a list that can be filtered to movies or shows,
 * and lets the user pause, resume, retry, export, select and delete them. onViewCreated binds the
 * views by hand, wires the adapter callbacks and buttons, then starts a coroutine that builds the
 * list once and rebuilds it each time refreshSignals receives a value. Every change ends in
 * refreshList, which rebuilds the rows from DownloadService.items and compares a snapshot with the
 * adapter's previous one to choose between a full DiffUtil pass and per-row change notifications.
 * Service work runs on one shared single-thread IO dispatcher, so retries, exports and bulk
 * deletions never run at the same time. Confirmations and bulk actions use a bottom sheet that
 * showActionsSheet builds in code.
 */
package app.download2

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads.ActionRunnable
import app.ads.AdCleanup
import app.ads.AdManager
import app.diagnostics.DispatchLambda
import app.jobs.BaseActivity
import app.download.DownloadItem
import app.databinding.DownloadsBinding
import app.ui.ListDiffCallback
import app.util.InsetsUtils
import app.artwork.ViewUtils
import androidx.viewbinding.ViewBindings
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadsFragment : Fragment(R.layout.account) {

    companion object {
        @JvmField
        val ioScope: Lazy<CoroutineDispatcher> = lazy { serialDispatcher }
        @JvmField
        val serialDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

        /**
         * Tags for the sheet root and its close button; action rows are tagged
         * "downloads_action_<key>", and the show listener finds the first row by that tag.
         */
        private const val TAG_DOWNLOADS_ACTIONS_SHEET = "downloads_actions_sheet"
        private const val TAG_DOWNLOADS_ACTIONS_CLOSE = "downloads_actions_close"
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView; methods that read it with a null check
     * return early, so callbacks arriving after the view is gone do nothing.
     */
    var binding: DownloadsBinding? = null
    /**
     * Assigned in onViewCreated, so any method that touches it must not run before the view
     * exists.
     */
    lateinit var adapter: DownloadsAdapter
    /**
     * Group keys (a show name, or the dash used for a blank name) whose episodes are listed under
     * their header; toggled by group clicks and kept across refreshes.
     */
    val expandedGroups = HashSet<String>()
    /**
     * CONFLATED keeps at most one pending signal, so many signals sent before the loop reads them
     * collapse into a single refresh.
     */
    val refreshSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Until this is true, refreshList only stops the swipe indicator; the view coroutine sets it,
     * and onDestroyView resets it.
     */
    var loaded = false
    /**
     * Time of the last signal-driven refresh; null before the first signal and after the view is
     * destroyed.
     */
    var lastRefreshAt: Long? = null

    // 0 = all, 1 = movies, 2 = shows
    var filterMode = 0
    /**
     * Invoked and then cleared both on pause and on view destruction; the null-safe call makes a
     * second invocation a no-op.
     */
    var adCleanup: AdCleanup? = null
    /**
     * True while runBulkAction's operation runs; it blocks a second bulk action and any new
     * actions sheet.
     */
    var busy = false
    /**
     * Holds the open sheet only when the pool reported it shown; it is dismissed before a new
     * sheet opens and on view destruction.
     */
    var actionsSheet: BottomSheetDialog? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment starts. A cancelled picker yields null and nothing happens.
     */
    val saveToFolderLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // Taking persistable read and write permission keeps access to the chosen folder after
            // a restart; runCatching drops any failure, such as a SecurityException.
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
        }
    }

    /**
     * Kept in a field so the same lambda instance can later be passed to removeWhenReady. trySend
     * never suspends, and on a conflated channel it replaces any pending signal.
     */
    val runOnReady: () -> Unit = { refreshSignals.trySend(Unit) }

    override fun onDestroyView() {
        super.onDestroyView()
        // Must pass the same instance that onViewCreated registered, or the registration stays
        // behind.
        ServerConfigManager.removeWhenReady(runOnReady)
        actionsSheet?.dismiss()
        actionsSheet = null

        // Stop everything tied to this fragment.
        adCleanup?.invoke()
        adCleanup = null
        // With loaded false, any refreshList call before the next view's coroutine starts is a
        // no-op, so the list cannot be built against a stale binding.
        loaded = false
        lastRefreshAt = null
        binding = null
    }

    /**
     * Ad cleanup also runs on every pause, not only when the view is destroyed.
     */
    override fun onPause() {
        super.onPause()
        adCleanup?.invoke()
        adCleanup = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        @Suppress("UNCHECKED_CAST")
        fun <T : View> requireChild(id: Int): T =
            (ViewBindings.findChildViewById<T>(view, id))
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val adContainer = requireChild<FrameLayout>(2131361924)
        val actionButton = requireChild<TextView>(2131362077)
        val selectAllIcon = requireChild<ImageView>(2131362098)
        val backIcon = requireChild<ImageView>(2131362131)
        val toggleSelectLabel = requireChild<TextView>(2131362132)
        val clearLabel = requireChild<TextView>(2131362343)
        val headerLabel = requireChild<TextView>(2131362348)
        val countLabel = requireChild<TextView>(2131362349)
        val scrollView = requireChild<ScrollView>(2131362353)
        val recyclerView = requireChild<FocusSafeRecyclerView>(2131362355)
        val loadingContainer = requireChild<LinearLayout>(2131362364)
        val progressBar = requireChild<ProgressBar>(2131362366)
        val statusLabel = requireChild<TextView>(2131362367)
        val statusDetailLabel = requireChild<TextView>(2131362368)
        val tabAllIndicator = requireChild<View>(2131362667)
        val tabMoviesIndicator = requireChild<View>(2131362668)
        val tabEpisodesIndicator = requireChild<View>(2131362669)
        val tabAll = requireChild<LinearLayout>(2131363352)
        val tabAllLabel = requireChild<TextView>(2131363353)
        val tabMovies = requireChild<LinearLayout>(2131363360)
        val tabMoviesLabel = requireChild<TextView>(2131363361)
        val tabEpisodes = requireChild<LinearLayout>(2131363364)
        val tabEpisodesLabel = requireChild<TextView>(2131363365)
        // The arguments are positional and must follow AccountBinding's constructor order; the
        // root cast fails if the layout root is not a LinearLayout.
        val bound = DownloadsBinding(
            view as LinearLayout, adContainer, actionButton, selectAllIcon,
            backIcon, toggleSelectLabel, clearLabel, headerLabel, countLabel,
            scrollView, recyclerView, loadingContainer, progressBar, statusLabel,
            statusDetailLabel, tabAllIndicator, tabMoviesIndicator, tabEpisodesIndicator, tabAll,
            tabAllLabel, tabMovies, tabMoviesLabel, tabEpisodes,
            tabEpisodesLabel
        )
        binding = bound

        // The callbacks are positional; the fourth (the row's location button) shows where the
        // file was saved (SaveToFolderCoroutine).
        val downloadsAdapter = DownloadsAdapter(
            { onPrimaryAction(it) },
            { retryDownload(it) },
            { saveToFolder(it) },
            { viewLifecycleOwner.lifecycleScope.launch { saveToFolderCoroutine(requireContext(), it, this@DownloadsFragment) } },
            DownloadItemActionHandler(this, 3)
        )
        adapter = downloadsAdapter
        // Applies the same blank-to-dash rule as the groupBy in refreshList, so a key resolves to
        // exactly the episode ids under that group header. For example, two episodes with blank
        // sourceName both resolve under the dash key.
        downloadsAdapter.idResolver = { key ->
            DownloadService.items.values
                .filter { it.mediaType == "episode" && it.sourceName.ifBlank { "\u2014" } == key }
                .map { it.id }
        }
        // A "group" click carries the group key as a String; any other kind must carry a
        // DownloadItem, or the cast throws.
        downloadsAdapter.onItemClick = { kind, payload ->
            when (kind) {
                "group" -> {
                    val key = payload as String
                    // remove returns false when the key was absent, and only then is it added.
                    // Clicking "A" twice therefore expands and then collapses it.
                    if (!expandedGroups.remove(key)) expandedGroups.add(key)
                    refreshList()
                }

                else -> onPrimaryAction(payload as DownloadItem)
            }
        }
        downloadsAdapter.onSelectionChanged = { updateSelectionLabels() }
        // A group row's check (ToggleClickListener2) selects or clears the group's episodes.
        downloadsAdapter.groupToggle = DispatchLambda(3, this)

        bound.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        bound.recyclerView.adapter = adapter
        // The callback reads binding again rather than using bound, because it may fire after the
        // view is destroyed.
        InsetsUtils.applyInsets(view) { bottomInset ->
            binding?.recyclerView?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, bottomInset) }
        }

        // Hook up buttons
        bound.tabAll.setOnClickListener { filterMode = 0; updateFilterTabs(); refreshList() }
        bound.tabMovies.setOnClickListener { filterMode = 1; updateFilterTabs(); refreshList() }
        bound.tabEpisodes.setOnClickListener { filterMode = 2; updateFilterTabs(); refreshList() }

        // Leaving selection mode clears every selection; refreshList then updates the labels.
        bound.backIcon.setOnClickListener {
            adapter.selectedIds.clear()
            refreshList()
        }
        // Toggles the selection: if every selectable id is already selected, all are cleared;
        // otherwise all are added. With nothing selectable, addAll adds nothing. For example, with
        // selectable {1,2} and selected {1}, the result is {1,2}.
        bound.selectAllIcon.setOnClickListener {
            val selectable = adapter.getSelectedIds()
            if (selectable.isNotEmpty() && adapter.selectedIds.containsAll(selectable)) {
                adapter.selectedIds.clear()
            } else {
                adapter.selectedIds.addAll(selectable)
            }
            refreshList()
        }
        bound.clearLabel.setOnClickListener {
            adapter.selectedIds.clear()
            refreshList()
        }
        // Same toggle rule as selectAllIcon.
        bound.toggleSelectLabel.setOnClickListener {
            val selectable = adapter.getSelectedIds()
            if (selectable.isNotEmpty() && adapter.selectedIds.containsAll(selectable)) {
                adapter.selectedIds.clear()
            } else {
                adapter.selectedIds.addAll(selectable)
            }
            refreshList()
        }
        bound.actionButton.setOnClickListener {
            // With an empty selection, the sheet never opens.
            if (adapter.selectedIds.isEmpty()) return@setOnClickListener
            showActionsSheet(
                title = getString(R.string.downloads_selection_action),
                subtitle = "",
                actions = listOf(
                    Action("delete_selected", getString(R.string.delete), true),
                    Action("cancel", getString(R.string.dialog_cancel), false)
                )
            ) { key ->
                if (key == "delete_selected") runBulkAction { DownloadService.deleteItems(this) }
            }
        }

        // Tapping the header forces a rebuild of the list.
        bound.headerLabel.setOnClickListener {
            refreshList()
        }
        // The header's buttons (DownloadActionListener): download settings,
        // selection mode, the storage menu, home; the storage menu's sizes come from storageUsage.
        bound.downloadSettingsButton.setOnClickListener(DownloadActionListener(this, 0))
        bound.selectModeButton.setOnClickListener(DownloadActionListener(this, 4))
        bound.storageButton.setOnClickListener(DownloadActionListener(this, 5))
        bound.homeButton.setOnClickListener(DownloadActionListener(this, 6))
        viewLifecycleOwner.lifecycleScope.launch { totalSizeBytes = withContext(serialDispatcher) { storageUsage(this).first } }

        updateFilterTabs()
        updateCountLabel()

        // Native ad slot.
        binding?.let { ui ->
            activity?.let { act ->
                AdManager.attachAds(act, "movies_list_native", ui.adContainer)
            }
        }

        // Each time ServerConfigManager invokes runOnReady, a refresh signal is queued for the
        // loop below.
        ServerConfigManager.runWhenReady(runOnReady)

        // Initial state
        binding!!.selectAllIcon.isEnabled = false
        // The icon stays disabled until the view coroutine marks the screen loaded.
        binding!!.statusLabel.setText(R.string.downloads_loading)

        // Launched on the view lifecycle, so it is cancelled with the view. The channel belongs to
        // the fragment, so a signal sent while no view exists stays buffered and is consumed by
        // the next view's loop.
        viewLifecycleOwner.lifecycleScope.launch {
            loaded = true
            binding?.selectAllIcon?.isEnabled = true
            refreshList()
            for (signal in refreshSignals) {
                // Only signal-driven refreshes update this timestamp; the first load does not.
                lastRefreshAt = System.currentTimeMillis()
                refreshList()
            }
        }
    }

    /**
     * Colors the active tab label with colorPrimary and the others with textColorSecondary.
     * Without a context it returns before touching the binding.
     */
    fun updateFilterTabs() {
        val c = context ?: return
        val activeColor = ContextCompat.getColor(c, R.color.colorPrimary)
        val inactiveColor = ContextCompat.getColor(c, R.color.textColorSecondary)

        binding!!.tabAllLabel.setTextColor(if (filterMode == 0) activeColor else inactiveColor)
        binding!!.tabMoviesLabel.setTextColor(if (filterMode == 1) activeColor else inactiveColor)
        // The condition is written inverted, but the result matches the other tabs: active only
        // when filterMode is 2.
        binding!!.tabEpisodesLabel.setTextColor(if (filterMode != 2) inactiveColor else activeColor)

        // INVISIBLE rather than GONE keeps each indicator's space, so the tab row does not shift
        // when the filter changes.
        binding!!.tabAllIndicator.visibility = if (filterMode == 0) View.VISIBLE else View.INVISIBLE
        binding!!.tabMoviesIndicator.visibility = if (filterMode == 1) View.VISIBLE else View.INVISIBLE
        binding!!.tabEpisodesIndicator.visibility = if (filterMode == 2) View.VISIBLE else View.INVISIBLE
    }

    /**
     * onConfirm runs only for the "confirm" key; choosing cancel or closing the sheet does
     * nothing.
     */
    fun showConfirmDialog(title: String, message: String, confirmText: String, onConfirm: () -> Unit) {
        showActionsSheet(
            title = title,
            subtitle = message,
            actions = listOf(
                Action("confirm", confirmText, destructive = true),
                Action("cancel", getString(R.string.dialog_cancel), destructive = false)
            ),
            onAction = { key ->
                if (key == "confirm") onConfirm()
            }
        )
    }

    fun confirmDelete(item: DownloadItem) {
        // Nothing stored on disk yet: the message names the title instead.
        val message = if (item.localPath.isBlank() && item.galleryDocumentUri.isBlank() && item.destinationTree.isBlank()) {
            // Picked only when the file path, document URI and folder URI are all blank; otherwise
            // the fixed message below is used.
            getString(2131886495, item.sourceName)
        } else {
            getString(2131886508)
        }
        val title = getString(2131886498)
        val confirmText = getString(2131886494)
        showConfirmDialog(title, message, confirmText) {
            // This single delete runs on the calling (main) thread, unlike bulk deletion, which
            // goes through serialDispatcher.
            DownloadService.deleteItems(listOf(item))
            refreshList()
        }
    }

    /**
     * Runs op on the currently selected items off the main thread. It returns without effect when
     * there is no binding or context, or while another bulk action is running, and it disables
     * selection and action buttons meanwhile.
     */
    fun runBulkAction(op: List<DownloadItem>.() -> Unit) {
        val a = binding ?: return
        val appContext = context?.applicationContext ?: return
        if (busy) return
        busy = true
        a.selectAllIcon.isEnabled = false
        a.actionButton.isEnabled = false

        viewLifecycleOwner.lifecycleScope.launch {
            // Copying to a set before suspending fixes which items op receives, even if the
            // selection changes while it runs.
            val selectedSet = adapter.selectedIds.toSet()
            val items = DownloadService.items.values.toList().filter { it.id in selectedSet }
            try {
                withContext(serialDispatcher) {
                    items.op()
                }
            } finally {
                busy = false
            }
            // busy is reset before the attachment check, so a recreated view is never left locked
            // out of bulk actions.
            busy = false
            // a belongs to the view that launched this, so nothing is touched once the fragment is
            // detached or its view is gone.
            if (!isAdded || view == null) return@launch

            adapter.selectedIds.clear()
            a.selectAllIcon.isEnabled = true
            a.actionButton.isEnabled = true
            refreshList()
        }
    }

    /**
     * A failed item is retried. Status 0 or 4 sends a PAUSE intent for the item's id; any other
     * status sends RESUME.
     */
    fun onPrimaryAction(item: DownloadItem) {
        if (item.isFailed()) {
            retryDownload(item)
            return
        }
        // A finished download opens (openFileCoroutine).
        if (item.stateCode == 2) {
            viewLifecycleOwner.lifecycleScope.launch { openFileCoroutine(requireContext(), item, this@DownloadsFragment) }
            return
        }
        val status = item.stateCode
        if (status != 0 && status != 4) {
            val context = requireContext()
            val intent = Intent(requireContext(), DownloadService::class.java)
                .setAction("com.garvenix.orgs.download.RESUME")
                .putExtra("id", item.id)
            // A refused service start is ignored.
            try {
                // startService can throw, for example IllegalStateException when background starts
                // are not allowed; the exception is dropped and the list is not refreshed.
                context.startService(intent)
            } catch (_: Exception) {
            }
        } else {
            val context = requireContext()
            val intent = Intent(requireContext(), DownloadService::class.java)
                .setAction("com.garvenix.orgs.download.PAUSE")
                .putExtra("id", item.id)
            try {
                context.startService(intent)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The application context is captured up front so the service call does not depend on the
     * fragment staying attached; the list refreshes on the main thread after the call finishes.
     */
    fun retryDownload(item: DownloadItem) {
        val appContext = context?.applicationContext ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(serialDispatcher) { DownloadService.retry(appContext, item) }
            refreshList()
        }
    }

    fun saveToFolder(item: DownloadItem) {
        // An export already marked "pending" is not started again, so repeated taps do not queue
        // duplicate exports.
        if (item.exportStatus == "pending") return
        val appContext = context?.applicationContext ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(serialDispatcher) { DownloadService.saveToFolder(appContext, item) }
            refreshList()
        }
    }

    // ---- Called by the download2 handlers: SaveToFolderCoroutine (onCleanup,
    // resultLauncher) and DownloadActionHandler (handleDownloadClick, startDownload,
    // toggleDownload, moveDownloadToDestination, deleteDownload) ----
    /** Held across the folder view or picker SaveToFolderCoroutine starts; run once the screen is back. */
    var onCleanup: ActionRunnable? = null
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onCleanup?.invoke()
        onCleanup = null
    }

    override fun onResume() {
        super.onResume()
        onCleanup?.invoke()
        onCleanup = null
    }

    /** The choice SaveToFolderCoroutine offers for a file not yet saved: "save" exports it, "folder" opens the folder picker. */
    fun handleDownloadClick(toFolder: Boolean, item: DownloadItem) {
        if (toFolder) saveToFolderLauncher.launch(null) else saveToFolder(item)
    }

    /** The per-item menu's "open": StartDownloadCoroutine (a destination, then the item's START). */
    fun startDownload(item: DownloadItem) {
        viewLifecycleOwner.lifecycleScope.launch { StartDownloadCoroutine(this@DownloadsFragment, item).invoke(this) }
    }

    fun toggleDownload(item: DownloadItem) = onPrimaryAction(item)

    fun moveDownloadToDestination(item: DownloadItem) = saveToFolder(item)

    fun deleteDownload(item: DownloadItem) {
        DownloadService.deleteItems(listOf(item))
        refreshList()
    }

    // ----------------- List build -----------------

    fun refreshList() {
        // Rebuilds the adapter rows from DownloadService.items under the current filter and
        // expansion state, then notifies the adapter with either a full diff or per-row changes.
        val ui = binding ?: return
        val root = ui.root
        if (!loaded) {
            root.findViewById<SwipeRefreshLayout>(R.id.accountSwipeRefresh)?.isRefreshing = false
            return
        }

        // Copies the values so the filters below work on a fixed list.
        val all = DownloadService.items.values.toList()

        // Movies are shown newest first.
        val movies = all
            .filter { it.mediaType == "movie" }
            .sortedByDescending { it.createdAt }

        val episodesAll = all.filter { it.mediaType == "episode" }
        // groupBy keeps first-seen order, so group order follows the iteration order of
        // DownloadService.items. Blank show names share the dash key.
        val groupedEpisodes = episodesAll
            .groupBy { it.sourceName.ifBlank { "\u2014" } }

        // Build merged list.
        val rows = ArrayList<Item>()

        // filterMode 2 hides movies and 1 hides show groups; 0 shows movies first, then groups.
        if (filterMode != 2) {
            for (m in movies) rows.add(Movie(m))
        }

        if (filterMode != 1) {
            for ((showName, eps) in groupedEpisodes) {
                val isExpanded = expandedGroups.contains(showName)
                // groupBy never yields an empty group, so first() is safe. The poster comes from
                // the first episode in map order, not sorted order.
                val poster = eps.first().thumbnailUrl

                rows.add(
                    Group(
                        key = showName,
                        title = showName,
                        poster = poster,
                        count = eps.size,
                        expanded = isExpanded,
                    )
                )

                if (isExpanded) {
                    // Sorted by season, then episode, then date, with a missing season or episode
                    // placed last through Int.MAX_VALUE. For example, S1E2, S1 with no episode,
                    // and S2E1 sort as S1E2, S1 with no episode, S2E1.
                    val sortedEps = eps.sortedWith(
                        compareBy<DownloadItem>(
                            { it.season ?: Int.MAX_VALUE },
                            { it.episode ?: Int.MAX_VALUE },
                            { it.createdAt }
                        )
                    )
                    for (ep in sortedEps) rows.add(EpisodeItem(ep))
                }
            }
        }

        // Comparable row snapshot used to decide between a full diff and per-row updates.
        val a = adapter
        // Movie and episode entries come from DownloadDialogs.createChoiceEntry; group entries are
        // built here so their content covers title, poster, count, expansion and episode ids.
        val newSnapshot = rows.map { row ->
            when (row) {
                is Movie -> DownloadDialogs.createChoiceEntry("movie", row.item)
                is EpisodeItem -> DownloadDialogs.createChoiceEntry("episode", row.item)
                is Group -> {
                    // Including the resolved ids marks a group as changed when its episodes
                    // change, even if the count stays the same.
                    val ids = (a.idResolver?.invoke(row.key) ?: emptyList()).toList()
                    DownloadsRowSnapshot(
                        type = "group",
                        key = row.key,
                        content = listOf(row.title, row.poster, row.count, row.expanded, ids),
                        model = null
                    )
                }
            }
        }

        val oldSnapshot = a.payload
        // The layout matches only when both snapshots have equal length and the same type and key
        // at every position.
        val sameLayout = oldSnapshot.size == newSnapshot.size &&
            oldSnapshot.indices.all {
                oldSnapshot[it].type == newSnapshot[it].type && oldSnapshot[it].key == newSnapshot[it].key
            }
        // Example: the old rows [movie a, group X] and the new rows [movie a, group X with a new
        // poster] keep the layout, so only index 1 is notified. Expanding X adds episode rows,
        // which changes the size and forces a full diff.
        val diff = if (sameLayout) {
            RowsDiff(
                false,
                newSnapshot.indices.filter {
                    // The model is compared by identity, so a new model object counts as a change
                    // even when it is equal.
                    !(oldSnapshot[it].content == newSnapshot[it].content && oldSnapshot[it].model === newSnapshot[it].model)
                }
            )
        } else {
            RowsDiff(true, emptyList())
        }

        // Rows and snapshot are replaced before any notification, so the adapter binds the new
        // data; the stored snapshot is the baseline for the next call.
        a.items.clear()
        a.items.addAll(rows)
        a.payload = newSnapshot
        if (diff.fullReload) {
            // The keys include content, so DiffUtil treats a changed row as a removal plus an
            // insertion rather than an update; move detection is off.
            val oldKeys = oldSnapshot.map { listOf(it.type, it.key, it.content) }
            val newKeys = newSnapshot.map { listOf(it.type, it.key, it.content) }
            DiffUtil.calculateDiff(ListDiffCallback(oldKeys, newKeys), false).dispatchUpdatesTo(a)
        } else {
            for (position in diff.changed) {
                // changePayload lets the adapter rebind only part of the row instead of the whole
                // row.
                a.notifyItemRangeChanged(position, 1, a.lock)
            }
        }

        // The scroll view holds the empty state and is shown only when there are no rows.
        ViewUtils.setVisible(ui.scrollView, rows.isEmpty())
        ViewUtils.setVisible(ui.recyclerView, !rows.isEmpty())

        updateCountLabel()
        updateSelectionLabels()

        // Looked up by id with a null-safe call, so a layout without the swipe layout is also
        // handled.
        root.findViewById<SwipeRefreshLayout>(R.id.accountSwipeRefresh)
            ?.isRefreshing = false
    }

    fun updateCountLabel() {
        val ui = binding ?: return
        // Shows DownloadService.maxConcurrent, not the number of downloads.
        ui.countLabel.text = getString(R.string.downloads_concurrent_fmt, DownloadService.maxConcurrent)
    }

    fun updateSelectionLabels() {
        val ui = binding ?: return
        // The button text is formatted with the current selection count.
        ui.actionButton.text = getString(2131886496, adapter.selectedIds.size)
        val selectable = adapter.getSelectedIds()
        // One label is shown only when something is selectable and all of it is selected;
        // otherwise the other label is shown.
        val labelRes = if (!selectable.isEmpty()) {
            if (adapter.selectedIds.containsAll(selectable)) 2131886499 else 2131886537
        } else {
            2131886537
        }
        ui.toggleSelectLabel.setText(labelRes)
    }

    // ----------------- UI helpers -----------------

    fun showActionsSheet(
        title: String,
        subtitle: String,
        actions: List<Action>,
        onAction: (String) -> Unit
    ) {
        // Opens nothing while a bulk action runs, once the view is gone, or when the activity is
        // not an AppCompatActivity.
        if (busy || binding == null) return
        val act = activity as? AppCompatActivity ?: return

        // Only one sheet from this fragment is open at a time.
        actionsSheet?.dismiss()
        actionsSheet = null

        // isAdded is checked at click time, so a choice made after the fragment detaches is
        // dropped.
        val dispatch: (String) -> Unit = { key -> if (isAdded) onAction(key) }

        // The activity must be alive and at least STARTED before a dialog may be shown.
        if (act.isDestroyed || act.isFinishing) return
        if (act.lifecycle.currentState < Lifecycle.State.STARTED) return

        // The shared pool can refuse the sheet for this activity; it also attaches and shows it
        // below.
        val pool = DownloadDialogs.sheetManager
        if (pool.isSheetOpen(act)) return
        // With no actions there is nothing to pick or focus, so no sheet is built.
        if (actions.isEmpty()) return

        val dialog = BottomSheetDialog(act)
        val rootSheet = LinearLayout(act).apply {
            this.tag = TAG_DOWNLOADS_ACTIONS_SHEET
            orientation = LinearLayout.VERTICAL
            setPadding(0, DownloadDialogs.dpToPxForActivityAlt(act, 10), 0, DownloadDialogs.dpToPxForActivityAlt(act, 12))
            setBackgroundResource(R.drawable.downloads_actions_sheet_container)
        }

        val handle = View(act).apply {
            setBackgroundResource(R.drawable.downloads_actions_sheet_handle)
        }
        // A centered drag handle 40 dp wide and 4 dp tall.
        rootSheet.addView(
            handle,
            LinearLayout.LayoutParams(
                DownloadDialogs.dpToPxForActivityAlt(act, 40),
                DownloadDialogs.dpToPxForActivityAlt(act, 4)
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )

        val headerRow = LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(
                DownloadDialogs.dpToPxForActivityAlt(act, 16),
                DownloadDialogs.dpToPxForActivityAlt(act, 8),
                DownloadDialogs.dpToPxForActivityAlt(act, 12),
                0
            )
        }

        // Weight 1 with zero width lets the title take the free space and pushes the close button
        // to the end.
        headerRow.addView(
            TextView(act).apply {
                text = title
                textSize = 17f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(act, R.color.textColorPrimary))
            },
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        // A 48 dp square close button; runCatching drops any error from dismissing.
        headerRow.addView(
            ImageView(act).apply {
                tag = TAG_DOWNLOADS_ACTIONS_CLOSE
                contentDescription = act.getString(R.string.dialog_cancel)
                setImageResource(R.drawable.ic_baseline_close_24)
                setColorFilter(ContextCompat.getColor(act, R.color.textColorPrimary))
                setBackgroundResource(R.drawable.downloads_action_close_background)
                setPadding(
                    DownloadDialogs.dpToPxForActivityAlt(act, 14),
                    DownloadDialogs.dpToPxForActivityAlt(act, 14),
                    DownloadDialogs.dpToPxForActivityAlt(act, 14),
                    DownloadDialogs.dpToPxForActivityAlt(act, 14)
                )
                isFocusable = true
                setOnClickListener {
                    runCatching { dialog.dismiss() }
                }
            },
            LinearLayout.LayoutParams(
                DownloadDialogs.dpToPxForActivityAlt(act, 48),
                DownloadDialogs.dpToPxForActivityAlt(act, 48)
            )
        )
        rootSheet.addView(headerRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val sheetContent = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                DownloadDialogs.dpToPxForActivityAlt(act, 12),
                DownloadDialogs.dpToPxForActivityAlt(act, 6),
                DownloadDialogs.dpToPxForActivityAlt(act, 12),
                0
            )
        }

        if (!subtitle.isBlank()) {
            sheetContent.addView(
                TextView(act).apply {
                    text = subtitle
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(act, R.color.textColorSecondary))
                    setPadding(
                        DownloadDialogs.dpToPxForActivityAlt(act, 16),
                        DownloadDialogs.dpToPxForActivityAlt(act, 8),
                        DownloadDialogs.dpToPxForActivityAlt(act, 16),
                        DownloadDialogs.dpToPxForActivityAlt(act, 10)
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        // The message and action rows scroll so that long lists stay reachable.
        val sheetScroll = ScrollView(act).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(
                sheetContent,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        // Height 0 with weight 1 gives the scroll area the remaining height, so the handle and
        // header stay fixed.
        rootSheet.addView(
            sheetScroll,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        // Shared by every row of this sheet: the first click wins, and later clicks such as a
        // quick double tap are ignored.
        var chosen = false
        actions.forEach { item ->
            val actionView = TextView(act).apply {
                // The show listener finds the first row by this tag.
                this.tag = "downloads_action_${item.key}"
                text = item.label
                textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                minimumHeight = DownloadDialogs.dpToPxForActivityAlt(act, 56)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    DownloadDialogs.dpToPxForActivityAlt(act, 16),
                    DownloadDialogs.dpToPxForActivityAlt(act, 12),
                    DownloadDialogs.dpToPxForActivityAlt(act, 16),
                    DownloadDialogs.dpToPxForActivityAlt(act, 12)
                )
                isFocusable = true
                isClickable = true
                setBackgroundResource(R.drawable.downloads_action_row_background)
                setTextColor(
                    ContextCompat.getColor(
                        act,
                        if (item.destructive) R.color.stopRed else R.color.textColorPrimary
                    )
                )
                setOnClickListener {
                    if (chosen) return@setOnClickListener
                    chosen = true
                    // The action runs before the dismiss, and its exceptions are dropped so the
                    // sheet still closes.
                    runCatching { dispatch(item.key) }
                    runCatching { dialog.dismiss() }
                }
            }
            sheetContent.addView(
                actionView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = DownloadDialogs.dpToPxForActivityAlt(act, 4)
                    bottomMargin = DownloadDialogs.dpToPxForActivityAlt(act, 4)
                }
            )
        }

        dialog.setContentView(rootSheet)
        pool.setDismissHandler({ }, dialog, act)
        // Once shown, focus the first action so that key navigation starts inside the list.
        dialog.setOnShowListener {
            // Sizes the sheet to its rows within the visible window and opens it expanded.
            (act as? BaseActivity)?.let { host -> SizeOnShowListener(host, sheetScroll, rootSheet, sheetContent, dialog, 1).onShow(it) }
            runCatching {
                // A transparent window background leaves only the container drawable visible.
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // The key is never empty here, because an empty action list returned earlier.
            val firstActionView = sheetContent.findViewWithTag<TextView>(
                "downloads_action_${actions.firstOrNull()?.key.orEmpty()}"
            )
            runCatching { firstActionView?.requestFocus() }
        }
        val ready = pool.show(dialog)

        // A sheet the pool did not show is not kept, so onDestroyView has nothing to dismiss.
        actionsSheet = if (ready) dialog else null
    }

    // ---- Called by DownloadActionListener and DownloadItemActionHandler ----
    /** The bytes the downloads take (storageUsage), counted once the view is made; null before. */
    var totalSizeBytes: Long? = null

    /** The list folds a show's episodes unless its key is in expandedGroups: toggling a key here flips its group. */
    val collapsedGroups: MutableSet<String> get() = expandedGroups

    fun showActionSheet(title: String, subtitle: String, actions: List<Action>, onAction: (String) -> Unit) =
        showActionsSheet(title, subtitle, actions, onAction)

    fun openItem(item: DownloadItem) = onPrimaryAction(item)

    fun toggleItemState(item: DownloadItem) = onPrimaryAction(item)

    fun toggleItemSelection(item: DownloadItem) = adapter.toggleSelection(item.id)

    fun updateSelectionState() = updateSelectionLabels()
}
