/*
 * The home page of the main screen (pager page 0, tag "f0"): a swipe-refreshable list of the home
 * sections (sliders, poster rows, channel rows, quick browse buttons) that HomeAdapter2 draws.
 * onViewCreated builds the views into a HomeBinding and starts the first load. A load fetches the
 * first home page (refreshHomePage), then the live channel row (loadHomeChannels). Every request
 * carries requestId and a HomeRequestGuard, and the jobs drop a result whose request, session or
 * server changed meanwhile. The sections outlive the view in HomeViewModel.
 */
package app.home

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.databinding.HomeBinding
import app.home.util.HomeUtils
import app.library.LibraryStorage
import app.library.SessionStore
import app.state.ReconnectFlag
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.HomeSection
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    /** Set while the fragment has its views; every job checks it before touching them. */
    @JvmField var binding: HomeBinding? = null

    /** The root of the current views; NotificationDelegateTask and HomeAction post to it. */
    @JvmField var rootView: View? = null

    val contentView: View? get() = rootView

    lateinit var sectionAdapter: HomeAdapter2

    /** The sections as fetched and merged, before buildSections prepares them for display. */
    var sections: List<HomeSection> = emptyList()
        set(value) {
            field = value
            viewModel?.sectionList = value
        }

    /** Bumped by each load; results for an older id are dropped. */
    @JvmField var requestId = 0L

    /** Bumped whenever the sections are replaced, so poster pages for older rows are dropped. */
    @JvmField var refreshToken = 0L

    @JvmField var viewModel: HomeViewModel? = null

    /** The fetched pages of the shown content revision. */
    @JvmField var sectionRequest = HomeSectionRequest()

    /** When each page was last fetched (elapsedRealtime), by page index. */
    val blockStamps = HashMap<Int, Long>()

    /** The same holder, under the name the channel and page jobs use. */
    val state: HomeViewModel? get() = viewModel

    @JvmField var channelsJob: Job? = null
    @JvmField val ticketManager = app.net.request.TicketManager()
    @JvmField var loadJob: Job? = null
    @JvmField var blockFetchPending = false
    @JvmField var retryScheduled = false

    /** Armed while online, so that coming back online reloads once. */
    @JvmField val offlineState = ReconnectFlag()

    /** The online/offline check, debounced by NotificationDelegateTask. */
    @JvmField val refreshRunnable = HomeUpdateTask(this, 4)

    @JvmField var scrollState: HomeScrollAnchor? = null

    /** elapsedRealtime before which no automatic refresh runs (after a failure). */
    var nextRefreshAt = 0L

    /** A newer content revision seen while the current one is still shown. */
    var pendingTarget: String? = null

    /** Poster ids each section held when last fetched, by section key. */
    val seenPosterIds = HashMap<String, Set<String>>()

    /** Paging state of each row that loads more posters, by section key. */
    val posterStates = HashMap<String, PagerState>()

    // Poster paging of a row (HomePosterAppender; SectionRowHolder's scroll to the row's end asks).
    /**
     * Appends the next catalog page (the section's query, order and genre) to a poster row,
     * unless a page is loading or the row's pages ran out; the row's own posters count as seen.
     */
    fun prefetchPosters(section: HomeSection) {
        if (binding == null) return
        val key = HomeUtils.sectionKey(section)
        val pager = posterStates.getOrPut(key) { PagerState().apply { section.posters.forEach { visited.add(it.id) } } }
        if (pager.loading || pager.ready) return
        pager.loading = true
        val guard = HomeRequestGuard(requestId, panelCacheKey(), ServerConfigManager.apiConfig.authToken(), SessionStore.sessionGeneration)
        viewLifecycleOwner.lifecycleScope.launch {
            appendHomePosters(pager, guard, this@HomeFragment, refreshToken, section, section.queryType, section.catalogOrder, section.moreGenre, key)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProvider(this)[HomeViewModel::class.java]
        viewModel = model
        @Suppress("UNCHECKED_CAST")
        sections = model.sectionList as List<HomeSection>
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = FrameLayout(context)
        val refresh = SwipeRefreshLayout(context)
        val list = FocusSafeRecyclerView(context, null)
        list.layoutManager = LinearLayoutManager(context)
        refresh.addView(list)
        root.addView(refresh)
        val placeholder = FrameLayout(context)
        val message = TextView(context)
        placeholder.addView(message, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        placeholder.visibility = View.GONE
        root.addView(placeholder)
        binding = HomeBinding(root, refresh, list, placeholder, message)
        rootView = root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        sectionAdapter = HomeAdapter2(
            ItemClickAction(this, 0), ItemClickAction(this, 1), ItemClickAction(this, 2),
            ItemClickAction(this, 3), ItemClickAction(this, 4), ItemClickAction(this, 5),
            ItemClickAction(this, 6), ItemClickAction(this, 7), ItemClickAction(this, 8)
        )
        b.recyclerView.adapter = sectionAdapter
        b.swipeRefresh.setOnRefreshListener { loadSections(true, true) }
        if (sections.isNotEmpty()) sectionAdapter.setSections(buildSections(sections))
        loadSections(sections.isEmpty())
    }

    override fun onResume() {
        super.onResume()
        // The carry row follows the progress saved while another screen was in front.
        if (::sectionAdapter.isInitialized && sections.isNotEmpty()) sectionAdapter.setSections(buildSections(sections))
        // A carry row that came or went moves the rows below it: the list goes back to the section it was left at.
        val b = binding
        val anchor = scrollState
        if (b != null && anchor != null) b.recyclerView.post(ScrollToSectionTask(this, b, requestId, anchor))
        refreshIfStale()
    }

    override fun onPause() {
        saveScrollState()
        super.onPause()
    }

    override fun onDestroyView() {
        loadJob?.cancel()
        channelsJob?.cancel()
        rootView?.removeCallbacks(refreshRunnable)
        binding = null
        rootView = null
        super.onDestroyView()
    }

    /** Where the home list was left, restored by ScrollToSectionTask (kind 0) when the screen comes back. */
    private fun saveScrollState() {
        val lm = binding?.recyclerView?.layoutManager as? LinearLayoutManager ?: return
        val position = lm.findFirstVisibleItemPosition()
        if (position < 0) return
        scrollState = HomeScrollAnchor(panelCacheKey(), position, sectionAdapter.sectionKeyAt(position), lm.findViewByPosition(position)?.top ?: 0)
    }

    fun hostActivity(): FragmentActivity? = activity

    fun isAttached(): Boolean = isAdded && binding != null

    fun getVisibleSections(): List<HomeSection> = buildSections(sections)

    /** True when the device has no validated network. */
    fun isOffline(): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The sections as shown: those with items, ads, and rows still loading their items. A carry
     * row holds this device's unfinished titles (LibraryStorage, as the carry screen lists them).
     */
    fun buildSections(list: List<HomeSection>): ArrayList<HomeSection> {
        list.filter { it.itemsType == "carry" }.forEach { it.carry.clear(); it.carry.addAll(LibraryStorage.getRecentProgress()) }
        return list.filterTo(ArrayList()) { !it.isEmpty || it.isAd || it.loadingItems }
    }

    /**
     * Starts a home load: the first page, then the channel row. A swipe always refetches; a
     * load-more keeps the shown rows while it runs.
     */
    fun loadSections(force: Boolean, swipe: Boolean = false, loadMore: Boolean = false) {
        val b = binding ?: return
        val model = viewModel ?: return
        // The id moves first: cancelling the old job runs its finally at once, and its
        // onTicketResult must see it as dropped, not schedule a retry that loads again.
        requestId++
        loadJob?.cancel()
        val id = requestId
        val start = SystemClock.elapsedRealtime()
        b.swipeRefresh.isRefreshing = swipe
        if (!loadMore && sections.isEmpty()) showOverlay()
        val guard = newGuard()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            refreshHomePage(0, if (force || swipe) 0 else null, model.pageCache.payload as? String ?: "", id, guard, model, start)
            if (requestId == id) {
                binding?.swipeRefresh?.isRefreshing = false
                hideLoadingOverlay()
            }
        }
    }

    /** Loads the live channel row; force drops the cached copy first. */
    fun loadChannels(force: Boolean) {
        if (binding == null) return
        if (!force && channelsJob?.isActive == true) return
        channelsJob?.cancel()
        val guard = newGuard()
        channelsJob = viewLifecycleOwner.lifecycleScope.launch { loadHomeChannels(guard) }
    }

    private fun newGuard() = HomeRequestGuard(requestId, panelCacheKey(), ServerConfigManager.getActiveBaseUrl(), SessionStore.sessionGeneration)

    /** Schedules the next refresh of rows that refresh on their own interval. */
    fun scheduleBlockRefresh() {
        val root = rootView ?: return
        if (blockFetchPending) return
        blockFetchPending = true
        root.postDelayed(HomeReloadTask(this, requestId, 0), BLOCK_REFRESH_MS)
    }

    /** Reloads when the shown content is older than the refresh interval and no back-off holds. */
    fun refreshIfStale() {
        if (!isAttached()) return
        val model = viewModel ?: return
        if (SystemClock.elapsedRealtime() < nextRefreshAt) return
        if (model.pageCache.stale || sections.isEmpty()) loadSections(true)
    }

    /** Reloads from page [page] of the home layout. */
    fun refreshOnMinute(page: Int) {
        val model = viewModel ?: return
        val id = requestId
        val guard = newGuard()
        viewLifecycleOwner.lifecycleScope.launch {
            refreshHomePage(page, page, model.pageCache.payload as? String ?: "", id, guard, model, SystemClock.elapsedRealtime())
        }
    }

    fun refreshBlockStamps(page: Int) {
        blockStamps[page] = SystemClock.elapsedRealtime()
    }

    /** Starts the refresh cycle of the rows that refresh on their own interval. */
    fun launchSectionFetch() = scheduleBlockRefresh()

    fun showError() {
        val b = binding ?: return
        b.swipeRefresh.isRefreshing = false
        if (sectionAdapter.items.isEmpty()) {
            b.message.setText(R.string.str_error_something_went_wrong)
            b.placeholderLayout.visibility = View.VISIBLE
        }
    }

    fun updateEmptyState() {
        if (sections.isEmpty()) showError() else binding?.placeholderLayout?.visibility = View.GONE
    }

    fun showOverlay() {
        binding?.placeholderLayout?.visibility = View.GONE
        binding?.swipeRefresh?.isRefreshing = true
    }

    fun hideLoadingOverlay() {
        binding?.swipeRefresh?.isRefreshing = false
    }

    /**
     * Ends a request: one that failed (its back-off set) reloads once the back-off has passed, if
     * the request and scope still hold (refreshAfterDelay); otherwise the block refresh is scheduled
     * and a stale home reloaded.
     */
    fun onTicketResult(startTime: Long, request: Long) {
        if (request == requestId) {
            val root = rootView ?: return
            val wait = nextRefreshAt - SystemClock.elapsedRealtime()
            if (wait > 0) viewLifecycleOwner.lifecycleScope.launch { refreshAfterDelay(wait, request, this@HomeFragment, panelCacheKey()) }
            else root.post(HomeUpdateTask(this, 3))
        }
    }

    companion object {
        const val BLOCK_REFRESH_MS = 60_000L

        /** The key the home caches are stored under: the server and the signed-in user. */
        @JvmStatic
        fun panelCacheKey(): String = ServerConfigManager.getActiveBaseUrl() + "|" + SessionStore.sp.getString("user_id", "").orEmpty()
    }
}

/** Reloads the home page, when it has its views; called by MainActionTask. */
fun MainActivity.reloadHome() {
    val home = getFragment(0) as? HomeFragment ?: return
    if (home.binding != null) home.loadSections(true)
}
