/*
 * Hosts a grid of live TV or radio channels: it builds the directory from paged per-provider
 * results, filters it by source, category and country, and keeps progress, empty, error and footer
 * states in step with loading. reloadChannels starts each load by raising requestId, clearing
 * provider cursors and launching DirectoryViewModel. rebuildVisibleChannels turns the loaded
 * channels into rows on a RowsBuilder job, and loadMoreChannels fetches further pages. Jobs
 * launched here receive the requestId and generation they started under, and isCurrentRequest
 * tells them whether that request still holds. updateViewState runs after each change and may post
 * the next page load once nothing is busy.
 */
package app.channelfilter

import app.ads.AdManager
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.common.RefreshListener
import app.binding.ListScreenBinding
import app.extractor.ClientFactory
import app.handler.ActivityBase
import app.library.SessionStore
import app.channel.DispatchRunnable
import app.panel.ActionRunnable
import app.ui2.AnchoredOverlays
import app.ui2.clearPendingAction
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.CataloguePresentation
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.ChannelCategory
import com.garvenix.orgs.data.model.ChannelDirectoryFilters
import com.garvenix.orgs.data.model.LiveDirectoryPolicy
import com.garvenix.orgs.data.model.LiveProviderPriority
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.channels.ChannelFilterView
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import java.util.HashSet
import java.util.LinkedHashMap

class ChannelDirectoryFragment : Fragment(R.layout.fragment_channel_directory) {
    /**
     * Set only between onViewCreated and onDestroyView; most methods return early while it is
     * null, so calls made outside that window do nothing.
     */
    var binding: ListScreenBinding? = null
    @set:JvmName("assignRadioMode")
    var radioMode: Boolean = false

    /**
     * Raised by every rebuildVisibleChannels call and by onDestroyView; the value at launch is
     * handed to RowsBuilder along with requestId.
     */
    var generation = 0L
    /**
     * Raised by reloadChannels and onDestroyView, so an id captured by an earlier load no longer
     * passes isCurrentRequest.
     */
    var requestId = 0L
    /**
     * True from the launch of a row build until that build is superseded or finishes; together
     * with a non-zero loadAttempts it counts as working in updateViewState.
     */
    var loadingInProgress = false
    var loadAttempts = 0
    /**
     * Pairs the active server base URL with the session profile id; a mismatch makes
     * loadMoreChannels reload and makes reloadChannels reset directoryPolicy.
     */
    var currentSource: Pair<String, String?>? = null
    /**
     * Keeps more than one LoadMoreRunnable from being posted at a time; reloadChannels clears it.
     */
    var prefetchScheduled = false
    var channelsJob: Job? = null
    var directoryJob: Job? = null
    /**
     * Holds the page-load jobs from loadMoreChannels; each one removes itself on completion, so
     * cancelling code iterates a copy made with toList.
     */
    val activeJobs = HashSet<Job>()

    /**
     * TV and radio keep separate category and country choices; currentFilters picks one by
     * radioMode.
     */
    val tvFilters = FilterSelection()
    val radioFilters = FilterSelection()
    /**
     * Either "all" or a single provider key; onCreate accepts only "tv", "emperor" or a member of
     * EXTRA_PROVIDERS and falls back to "all" for anything else.
     */
    var sourceKey: String = "all"
    /**
     * buildFilterOptions offers only the optional providers that are listed here.
     */
    var allowedProviders: Set<String> = LiveProviderPriority.EXTRA_PROVIDERS
    /**
     * Keyed by the names that collectSourceChannels returns; getActiveFilters reads it to build
     * the category and country choices.
     */
    val channelsByGroup = LinkedHashMap<String, List<ChannelCategory>>()
    /**
     * One paging cursor per provider, kept in insertion order; cleared by every reload and by
     * onDestroyView.
     */
    val providerStates = LinkedHashMap<String, PagingCursor>()
    var directoryPolicy = LiveDirectoryPolicy()
    /**
     * Starts at -1 so the first prefetchImages call is never skipped.
     */
    var lastRowIndex = -1

    var channels = emptyList<Channel>()
    val loadSemaphore = Semaphore(2)
    val channelAdapter = ChannelAdapter(FilterCallback(this, 0), FilterCallback(this, 2))

    /**
     * Registered in onViewCreated and removed in onDestroyView, so it is attached only while a
     * view exists.
     */
    val cacheListener = ActionRunnable(14, this)

    suspend fun loadGroupPages(groups: List<PagingCursor>, requestId: Long) {
        // coroutineScope suspends until every child started by GroupPagesLoader finishes, and a
        // failed child cancels the others.
        coroutineScope(GroupPagesLoader(this, groups, requestId, null))
    }

    // Preloads artwork for the rows around the visible range once the first visible row changes.
    fun prefetchImages(layoutManager: GridLayoutManager) {
        val context = context ?: return
        // Example with spanCount 3, first visible 9 and last visible 14: row 3, from 9 - 6 = 3, to
        // 12 + max(14, 12) = 26, then to becomes min(27, itemCount). Artwork for items 3 through
        // 26 is preloaded.
        val first = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val row = first / layoutManager.spanCount
        // Scrolling inside the same row does not preload again.
        if (row == lastRowIndex) return
        lastRowIndex = row
        val last = layoutManager.findLastVisibleItemPosition()
        val span = layoutManager.spanCount
        val minEnd = first + span
        var from = first - span * 2
        var to = span * 4 + maxOf(last, minEnd)
        // Radio rows skip artwork preloading.
        if (channelAdapter.isRadio || from > to) return
        from = from.coerceAtLeast(0)
        to = minOf(to + 1, channelAdapter.itemCount)
        if (from >= to) return
        val images = channelAdapter.differ.currentList.subList(from, to).mapNotNull { it.channel?.image }
        MediaUtils.preloadUrls(
            context,
            ArrayList(images),
            ViewUtils.dpToPx(context, 160.0f),
            ViewUtils.dpToPx(context, 90.0f),
            false,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val initialMode = arguments?.getString("initial_mode")
        // Saved state takes precedence over the fragment arguments, so a restored screen keeps the
        // mode the user last chose.
        radioMode = savedInstanceState?.getBoolean("directory_radio") ?: (initialMode == "radio")
        // Example: initialMode "radio" matches no branch, yields null, and the source becomes
        // "all".
        sourceKey = savedInstanceState?.getString("directory_source")
            ?: run {
                when (initialMode) {
                    "tv", "emperor" -> initialMode
                    in LiveProviderPriority.EXTRA_PROVIDERS -> initialMode
                    else -> null
                } ?: "all"
            }
        // Each filter defaults to "all" when nothing was saved.
        tvFilters.category = savedInstanceState?.getString("directory_tv_category") ?: "all"
        tvFilters.country = savedInstanceState?.getString("directory_tv_country") ?: "all"
        radioFilters.category = savedInstanceState?.getString("directory_radio_category") ?: "all"
        radioFilters.country = savedInstanceState?.getString("directory_radio_country") ?: "all"
    }

    override fun onDestroyView() {
        // Jobs are cancelled and both counters raised before the binding is cleared, so no running
        // work can still match the current generation or request.
        channelsJob?.cancel()
        generation += 1L
        directoryJob?.cancel()
        activeJobs.toList().forEach { it.cancel() }
        activeJobs.clear()
        requestId += 1L
        ServerConfigManager.removeListener(cacheListener)
        binding?.let { view ->
            clearPendingAction(view.root)
            AnchoredOverlays.setAnchorOverlay(4, view.progress, false)
            // The adapter is detached before the list is emptied, so the recycler does not lay out
            // the cleared list.
            view.recycler.adapter = null
        }
        channelAdapter.submitChannels(emptyList(), ClientFactory(5))
        binding = null
        // The cursors and rows are dropped so that a recreated view starts with a full reload.
        providerStates.clear()
        channels = emptyList()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys hold the same strings that onCreate reads back.
        outState.putBoolean(DIRECTORY_RADIO_KEY, radioMode)
        outState.putString(DIRECTORY_SOURCE_KEY, sourceKey)
        outState.putString(DIRECTORY_TV_CATEGORY_KEY, tvFilters.category)
        outState.putString(DIRECTORY_TV_COUNTRY_KEY, tvFilters.country)
        outState.putString(DIRECTORY_RADIO_CATEGORY_KEY, radioFilters.category)
        outState.putString(DIRECTORY_RADIO_COUNTRY_KEY, radioFilters.country)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fails at once with the resource name of any view the layout lacks, rather than failing
        // later on a null.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        val emptyActions = view.findViewById<FrameLayout>(R.id.directoryEmptyActions)
            ?: missingView(R.id.directoryEmptyActions)
        val headerSubtitle = view.findViewById<TextView>(R.id.directoryHeaderSubtitle)
            ?: missingView(R.id.directoryHeaderSubtitle)
        val headerTitle = view.findViewById<TextView>(R.id.directoryHeaderTitle)
            ?: missingView(R.id.directoryHeaderTitle)
        val modeRadio = view.findViewById<TextView>(R.id.directoryModeRadio)
            ?: missingView(R.id.directoryModeRadio)
        val sourceFilter = view.findViewById<ChannelFilterView>(R.id.directorySourceFilter)
            ?: missingView(R.id.directorySourceFilter)
        val typeFilter = view.findViewById<ChannelFilterView>(R.id.directoryTypeFilter)
            ?: missingView(R.id.directoryTypeFilter)
        val categoryFilter = view.findViewById<ChannelFilterView>(R.id.directoryCategoryFilter)
            ?: missingView(R.id.directoryCategoryFilter)
        val recycler = view.findViewById<FocusSafeRecyclerView>(R.id.directoryRecycler)
            ?: missingView(R.id.directoryRecycler)
        val progressBar = view.findViewById<ProgressBar>(R.id.directoryProgress)
            ?: missingView(R.id.directoryProgress)
        val emptyTitle = view.findViewById<TextView>(R.id.directoryEmptyTitle)
            ?: missingView(R.id.directoryEmptyTitle)
        val emptyState = view.findViewById<TextView>(R.id.directoryEmptyState)
            ?: missingView(R.id.directoryEmptyState)
        val emptyStateRootView = view.findViewById<LinearLayout>(R.id.directoryEmptyStateRoot)
            ?: missingView(R.id.directoryEmptyStateRoot)
        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.directorySwipeRefresh)
            ?: missingView(R.id.directorySwipeRefresh)
        val changeTvAction = view.findViewById<TextView>(R.id.directoryChangeTv)
            ?: missingView(R.id.directoryChangeTv)
        val retryAction = view.findViewById<TextView>(R.id.directoryRetry)
            ?: missingView(R.id.directoryRetry)
        // From here on the binding is non-null, and the other methods stop returning early.
        binding = ListScreenBinding(view as LinearLayout, emptyActions, headerSubtitle, headerTitle, modeRadio, sourceFilter, typeFilter, categoryFilter, recycler, progressBar, emptyTitle, emptyState, emptyStateRootView, swipeRefresh, changeTvAction, retryAction)
        channelAdapter.isRadio = radioMode
        // With no item animator, rows are replaced in place when pages are appended or the list is
        // rebuilt.
        recycler.itemAnimator = null
        val layoutManager = GridLayoutManager(requireContext(), spanCount())
        // SpanSizeLookup is given the layout manager, so span sizes follow spanCount changes made
        // by setRadioMode.
        layoutManager.spanSizeLookup = SpanSizeLookup(this, layoutManager, 0)
        recycler.layoutManager = layoutManager
        recycler.adapter = channelAdapter
        // The scroll listener receives the same layout manager that prefetchImages takes as
        // its argument.
        recycler.addOnScrollListener(ScrollLoadListener(this, layoutManager))
        retryAction.setOnClickListener(DirectoryClickListener(this, 1))
        changeTvAction.setOnClickListener(DirectoryClickListener(this, 2))
        categoryFilter.setOnClickListener(DirectoryClickListener(this, 3))
        sourceFilter.setOnClickListener(DirectoryClickListener(this, 4))
        typeFilter.setOnClickListener(DirectoryClickListener(this, 5))
        emptyTitle.setOnClickListener(DirectoryClickListener(this, 6))
        headerSubtitle.setOnClickListener(DirectoryClickListener(this, 7))
        headerTitle.setOnClickListener(DirectoryClickListener(this, 0))

        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.hero_deep))
        swipeRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.surface_overlay))
        swipeRefresh.setOnRefreshListener(RefreshListener(22, this))

        // The native ad loads only when the fragment is attached to an activity.
        binding?.let {
            activity?.let { hostActivity ->
                AdManager.loadNative(
                    hostActivity,
                    "tv_list_native",
                    it.adContainer,
                )
            }
        }
        // The listener is registered before the first load begins.
        ServerConfigManager.addListener(cacheListener)
        updateFilterChips()
        // The first load is not forced, so any stale rows are cleared and the list scrolls to the
        // top.
        reloadChannels(force = false)
    }

    /**
     * Re-reads the selection on every call; when a saved value is missing from the current
     * options, its chip shows the "all" label.
     */
    fun updateFilterChips() {
        val view = binding ?: return
        val selection = currentFilters()
        val allLabel = getString(R.string.all_option)
        val hasActiveServerMode = sourceKey != "all"
        listOf(
            view.tvTab to !radioMode,
            view.radioTab to radioMode,
        ).forEach { (chip, active) ->
            chip.isSelected = active
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (active) R.color.red_mahogany else R.color.text_muted))
        }
        // Radio mode has no source choice, so the source filter is hidden.
        ViewUtils.setVisible(view.sourceFilter, !radioMode)
        view.sourceFilter.bind(
            getString(R.string.server_filter_title),
            buildFilterOptions().firstOrNull { it.value == sourceKey }?.label ?: allLabel,
            hasActiveServerMode,
        )
        view.categoryFilter.bind(
            getString(R.string.category_filter_title),
            getCategoryOptions().firstOrNull { it.value == selection.category }?.label ?: allLabel,
            selection.category != "all",
        )
        view.countryFilter.bind(
            getString(R.string.country_filter_title),
            getCountryOptions().firstOrNull { it.value == selection.country }?.label ?: allLabel,
            selection.country != "all",
        )
        view.emptyText.setText(if (radioMode) R.string.empty_radio_default else R.string.empty_tv_default)
        // Clear filters appears when any filter is not "all"; in radio mode the source is ignored.
        ViewUtils.setVisible(
            view.clearFilters,
            selection.category != "all" || selection.country != "all" || (!radioMode && sourceKey != "all"),
        )
    }

    /**
     * States shown: working with no rows shows the progress bar; idle with no rows and a failure
     * shows the focused error actions; idle with no rows and no failure shows the empty view; rows
     * plus work or failure show the footer status.
     */
    fun updateViewState() {
        val groups = binding ?: return
        updateFilterChips()
        val anyFailed = providerStates.values.any { it.failed }
        val isWorking = loadAttempts > 0 || loadingInProgress
        val root = groups.root
        if (anyFailed) {
            // The retry overlay follows any failed provider, whether or not rows are shown.
            showDefaultSnackbar(root, RetryAction(this, 0))
        } else {
            clearPendingAction(root)
        }
        AnchoredOverlays.setAnchorOverlay(4, groups.progress, isWorking && channels.isEmpty())
        ViewUtils.setVisible(groups.recycler, channels.isNotEmpty())
        val actions = groups.errorContainer
        if (!isWorking && channels.isEmpty() && anyFailed) {
            actions.requestFocus()
        }
        ViewUtils.setVisible(groups.emptyView, !isWorking && channels.isEmpty() && !anyFailed)
        ViewUtils.setVisible(actions, !isWorking && channels.isEmpty() && anyFailed)
        val title = groups.footerStatus
        ViewUtils.setVisible(title, channels.isNotEmpty() && (isWorking || anyFailed))
        title.setText(if (isWorking) R.string.loading_channels else R.string.loading_channels_complete)
        // The footer status becomes clickable and focusable only once the work is idle and a
        // provider has failed.
        title.isClickable = anyFailed && !isWorking
        title.isFocusable = anyFailed && !isWorking

        // Once idle, schedule loading the next page of the first provider that still has more.
        val binding = binding ?: return
        // Nothing is scheduled while a page load or row build is still in flight.
        if (prefetchScheduled || loadAttempts > 0 || loadingInProgress) return
        // A provider qualifies only when it has a cursor, more pages, and is neither loading nor
        // failed.
        providerStates.values.firstOrNull { it.hasMore && !it.loading && !it.failed && it.cursor != null } ?: return
        val currentRequestId = requestId
        prefetchScheduled = true
        // Posting to the recycler defers the load until the current layout pass ends; the request
        // id is captured now, so a reload before it runs leaves the runnable holding an id that no
        // longer matches.
        binding.recycler.post(DispatchRunnable(this, currentRequestId, binding, 1))
    }

    /**
     * With preferBackup false, it picks non-failed providers that have more pages; with true, it
     * picks only failed providers, which retries them. In both cases a provider needs a cursor and
     * must not already be loading.
     */
    fun loadMoreChannels(preferBackup: Boolean) {
        binding ?: return
        // A changed server or profile makes paging on the old cursors meaningless, so a full
        // reload runs instead.
        if (currentSource != Pair(ServerConfigManager.activeServer.baseUrl(), SessionStore.getUserId())) {
            reloadChannels(force = false)
            return
        }
        val groups =
            providerStates.values.filter {
                it.cursor != null && !it.loading && (it.hasMore || preferBackup) && if (preferBackup) it.failed else !it.failed
            }
        if (groups.isEmpty()) return
        // Marking the providers as loading before the launch keeps a second call from picking them
        // again.
        groups.forEach { it.loading = true }
        val currentRequestId = requestId
        val job = viewLifecycleOwner.lifecycleScope.launch(block = CategoryState(this, groups, currentRequestId, null))
        activeJobs.add(job)
        job.invokeOnCompletion { activeJobs.remove(job) }
    }

    fun reloadChannels(force: Boolean) {
        val groups = binding ?: return
        // Earlier directory and page jobs are cancelled before the id is raised, so stale results
        // cannot be applied.
        directoryJob?.cancel()
        activeJobs.toList().forEach { it.cancel() }
        activeJobs.clear()
        requestId += 1L
        val currentRequestId = requestId
        val newSource = Pair(ServerConfigManager.activeServer.baseUrl(), SessionStore.getUserId())
        // A forced refresh of the same source keeps the rows on screen until new ones arrive.
        val keepRows = force && currentSource == newSource
        // The directory policy is reset only when the server or profile changes.
        if (currentSource != newSource) {
            directoryPolicy = LiveDirectoryPolicy()
        }
        currentSource = newSource
        providerStates.clear()
        lastRowIndex = -1
        // Except on a forced refresh of the same source, the old rows are cleared and the list
        // returns to the top.
        if (!keepRows) {
            channels = emptyList()
            channelAdapter.submitChannels(emptyList(), ClientFactory(5))
            groups.recycler.scrollToPosition(0)
        }
        prefetchScheduled = false
        // Setting a non-zero count makes updateViewState report work in progress until the load
        // settles.
        loadAttempts = 1
        // With the cursors cleared there are no loaded channels, so when rows were kept the early
        // branch of rebuildVisibleChannels leaves them on screen.
        rebuildVisibleChannels()
        directoryJob = viewLifecycleOwner.lifecycleScope.launch(block = DirectoryViewModel(this, currentRequestId, groups, null))
    }

    // True while the view exists and the request still matches the active server and profile.
    fun isCurrentRequest(currentRequestId: Long): Boolean {
        // Jobs call this with the id they captured; onDestroyView raising requestId also makes it
        // return false.
        return binding != null && currentRequestId == requestId &&
            currentSource == Pair(ServerConfigManager.activeServer.baseUrl(), SessionStore.getUserId())
    }

    /**
     * The options are ordered "all", "emperor", "tv", then the permitted extra providers;
     * collectSourceChannels relies on "all" coming first. removePrefix strips a fixed leading word
     * from each server label when present.
     */
    fun buildFilterOptions(): List<ChannelDirectoryFilters.Option> {
        val facets =
            mutableListOf<ChannelDirectoryFilters.Option>()
        facets += ChannelDirectoryFilters.Option("all", getString(R.string.all_option))
        facets += ChannelDirectoryFilters.Option("emperor", getString(R.string.emperor_server_option).removePrefix("\u0633\u064a\u0631\u0641\u0631 "))
        facets += ChannelDirectoryFilters.Option("tv", getString(R.string.tv_server_option).removePrefix("\u0633\u064a\u0631\u0641\u0631 "))
        facets += listOf(
            Pair("ostora.live.v1", R.string.ostora_server_option),
            Pair("albasha.live.v1", R.string.albasha_server_option),
        )
            .filter { it.first in allowedProviders }
            .map { ChannelDirectoryFilters.Option(it.first, getString(it.second).removePrefix("\u0633\u064a\u0631\u0641\u0631 ")) }
        return facets
    }

    /**
     * The picker list always starts with "all", and the callback receives the FilterSelection that
     * is active when the picker opens.
     */
    fun showFilterPicker(isCountry: Boolean) {
        val activity = activity as? ActivityBase ?: return
        val selection = currentFilters()
        val allLabel = getString(R.string.all_option)
        val facets =
            mutableListOf<ChannelDirectoryFilters.Option>()
        facets += ChannelDirectoryFilters.Option("all", allLabel)
        if (isCountry) {
            facets += getCountryOptions()
        } else {
            facets += getCategoryOptions()
        }
        FilterDialogs.showFilterDialog(
            activity,
            getString(if (isCountry) R.string.country_picker_title else R.string.category_picker_title),
            ArrayList(facets),
            if (isCountry) selection.country else selection.category,
            "",
            true,
            SelectionCallback(this, isCountry, selection),
        )
    }

    /**
     * Example: at 700 dp wide, TV uses 3 columns and radio uses 1; at 960 dp, TV uses 4 and radio
     * uses 2.
     */
    fun spanCount(): Int = if (radioMode) {
        if (resources.configuration.screenWidthDp >= 760) 2 else 1
    } else {
        when {
            resources.configuration.screenWidthDp >= 960 -> 4
            resources.configuration.screenWidthDp >= 600 -> 3
            else -> 2
        }
    }

    /**
     * Every call raises generation, so a build launched earlier no longer matches it.
     */
    fun rebuildVisibleChannels() {
        val currentBinding = binding ?: return
        val loadedChannels = providerStates.values.flatMap { it.channels }
        val currentRequestId = requestId
        generation += 1L
        val currentGeneration = generation
        val radio = radioMode
        val previousRows = channels
        val policy = directoryPolicy
        // Nothing new to build: keep the current rows while loading is pending or a provider failed.
        if (loadedChannels.isEmpty() && previousRows.isNotEmpty() &&
            (loadAttempts > 0 || providerStates.values.any { it.failed })
        ) {
            channelsJob?.cancel()
            loadingInProgress = false
            updateViewState()
            return
        }
        // Only one row build runs at a time; a new call cancels the previous one.
        channelsJob?.cancel()
        loadingInProgress = true
        updateViewState()
        channelsJob = viewLifecycleOwner.lifecycleScope.launch(
            block = RowsBuilder(
                this,
                currentRequestId,
                currentGeneration,
                currentBinding,
                loadedChannels,
                previousRows,
                radio,
                policy,
                null,
            ),
        )
    }

    /**
     * The returned object is mutable, so writing its fields changes the filters of the current
     * mode.
     */
    fun currentFilters(): FilterSelection = if (radioMode) radioFilters else tvFilters

    /**
     * Categories come only from the channels of the sources in scope; their labels are replaced
     * with display names.
     */
    fun getCategoryOptions(): List<ChannelDirectoryFilters.Option> =
        ChannelDirectoryFilters.categories(getActiveFilters()).map { option ->
            option.copy(label = CataloguePresentation.channelCategory(option.label, option.value))
        }

    fun getCountryOptions(): List<ChannelDirectoryFilters.Option> {
        val loadedCountries = providerStates.values.flatMap { it.countries }.map { ChannelDirectoryFilters.Option(it.code.ifBlank { it.id }.lowercase(), it.title) }
        // distinctBy keeps the first occurrence, so a static option wins over a loaded country
        // with the same value. Sorting happens after the labels are localized.
        return ChannelDirectoryFilters.countries(getActiveFilters(), emptyList())
            .let { options -> options + loadedCountries }
            .distinctBy(ChannelDirectoryFilters.Option::value)
            .map { option -> option.copy(label = CataloguePresentation.country(option.label, option.value)) }
            .sortedBy(ChannelDirectoryFilters.Option::label)
    }

    fun setRadioMode(radioMode: Boolean) {
        if (this.radioMode == radioMode) return
        // The list is emptied before isRadio flips, so no row is bound with the wrong mode.
        channelAdapter.submitChannels(emptyList(), ClientFactory(5))
        this.radioMode = radioMode
        channelAdapter.isRadio = radioMode
        (binding?.recycler?.layoutManager as? GridLayoutManager)?.spanCount = spanCount()
        reloadChannels(force = false)
    }

    /**
     * Sources with no entry in channelsByGroup contribute nothing.
     */
    fun getActiveFilters(): List<ChannelCategory> = collectSourceChannels().flatMap { group -> channelsByGroup[group].orEmpty() }

    fun collectSourceChannels(): List<String> = if (radioMode) {
        listOf("radio")
    } else if (sourceKey == "all") {
        // With "all" selected, every listed source except the leading "all" option is included.
        buildFilterOptions().drop(1).map { it.value }
    } else {
        listOf(sourceKey)
    }

    /**
     * The rows to show from the loaded channels (the server already applied the category and
     * country): one per channel identity, preferring those already displayed, in the policy's order.
     */
    fun filterChannels(channels: List<Channel>, displayed: List<*>, radio: Boolean, policy: LiveDirectoryPolicy): List<Channel> {
        val distinct = ChannelDirectoryFilters.distinctChannels(channels, displayed.filterIsInstance<Channel>())
        return if (radio) distinct else policy.orderChannels(distinct)
    }

    private companion object {
        /**
         * These keys are written in onSaveInstanceState; onCreate reads the same strings.
         */
        private const val DIRECTORY_RADIO_KEY = "directory_radio"
        private const val DIRECTORY_SOURCE_KEY = "directory_source"
        private const val DIRECTORY_TV_CATEGORY_KEY = "directory_tv_category"
        private const val DIRECTORY_TV_COUNTRY_KEY = "directory_tv_country"
        private const val DIRECTORY_RADIO_CATEGORY_KEY = "directory_radio_category"
        private const val DIRECTORY_RADIO_COUNTRY_KEY = "directory_radio_country"
    }
}
