/*
 * Shows a filterable grid of posters under a horizontal row of genre chips. The filters come from
 * the fragment arguments on first creation, or from the saved instance state afterwards. Each call
 * to loadPosters snapshots the filters, paging offset, generation and server endpoint, then
 * launches a ContentLoadTask in the view's lifecycle scope. onDestroyView increments
 * operationQueueHead, so a task started before the view was destroyed carries a generation that no
 * longer matches. updateGenres builds the chip list from allData according to filterStrip and then
 * re-applies the selection held in filters.genres.
 */
package ui.filter

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.account.MultiActionHandler
import app.artwork.ViewUtils
import app.databinding.ActivityListBinding
import app.handler.ActivityCallbacks as ClickHandler
import app.notifications.CatalogUpdates
import app.panel.ActionDispatcher
import app.ui.handlers.ScrollListener
import app.ui.handlers.ClickHandler as ViewClickHandler
import app.ui2.AdRow
import app.ui2.AnchoredOverlays
import app.ui2.ChipAdapter
import app.ui2.Chip2
import app.ui2.ContentLifecycleGuard
import app.ui2.PosterGridAdapter
import app.ui2.StateOverlays
import app.ui2.UiUtils
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.data.model.FilterStrip
import com.garvenix.orgs.data.model.Genre
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.ArrayList
import com.garvenix.orgs.R

class FilterFragment : Fragment(2131558502) {

    /**
     * Non-null only between onViewCreated and onDestroyView; every binding!! below assumes it runs
     * inside that window.
     */
    var binding: ActivityListBinding? = null
    /**
     * When true, contentKind returns "anime" whatever type holds.
     */
    var all = false
    var type = "movie"
    /**
     * Offset for the next page request; a full refresh that is not restoring resets it to 0.
     */
    var belowTheFold = 0
    /**
     * Set to true whenever a load is launched; while it is true, non-refresh loads are refused,
     * and onDestroyView clears it.
     */
    var loadingMore = false
    var reachedEnd = false
    var loadError = false
    var loadJob: Job? = null
    var operationLock: FilterPanel? = null
    var pendingKey: String? = null
    /**
     * Generation counter: each load captures it, and onDestroyView increments it.
     */
    var operationQueueHead: Long = 0
    /**
     * Incremented on every loadPosters call, so each launch gets a distinct requestId (the first
     * call gets 1).
     */
    var operationQueue: Long = 0
    /**
     * Overlay shown while the grid has no posters; it is dismissed before being replaced and when
     * the view is destroyed.
     */
    var obsoleteOffset: ContentLifecycleGuard? = null
    var filters: FilterState = FilterState()
    var allData: List<Genre> = emptyList()
    var filterStrip: FilterStrip = FilterStrip()
    val genreAdapterData = PosterGridAdapter(null, CatalogCallback(this, 0))
    val genreAdapter = ChipAdapter(MultiActionHandler(1, this))
    /**
     * Its items are indexed by poster position, skipping ad rows, when the scroll anchor is looked
     * up.
     */
    val observableList = PosterList(ActionDispatcher(12))
    var currentKey = ""
    var previousKey = ""

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // requireArguments throws if the fragment has no arguments, so the kind and anime flags
        // must always be supplied.
        type = requireArguments().getString(ARG_KIND) ?: "movie"
        all = requireArguments().getBoolean(ARG_ANIME)
        val singleton = emptySet<String>()
        if (bundle == null) {
            var initialGenre = arguments?.getString(ARG_INITIAL_GENRE) ?: ""
            // Only a 1-10 digit id other than "0" is accepted: "12" is kept, while "0" or "abc"
            // become "" and then the empty set. "0" is the key of the first chip.
            if (!initialGenre.matches(Regex("[0-9]{1,10}")) || initialGenre == "0") initialGenre = ""
            // The country is kept only if it is non-blank, at most 100 characters long and free of
            // control characters; otherwise it is null and no country is preselected.
            val initialCountry = arguments?.getString(ARG_INITIAL_COUNTRY)?.takeIf {
                it.isNotBlank() && it.length <= 100 && it.all { ch -> !Character.isISOControl(ch) }
            }
            // copy keeps the defaults of every other FilterState field.
            filters = filters.copy(
                genres    = if (initialGenre.isNotBlank()) setOf(initialGenre) else singleton,
                countries = initialCountry?.let { setOf(it) } ?: singleton
            )
        }
        // Saved state replaces the whole FilterState; keys that are missing fall back to
        // "created", "all", "any", 0f, "any" and "".
        if (bundle != null) {
            filters = FilterState(
                genres    = bundle.getStringArrayList(KEY_GENRES)?.toSet()    ?: singleton,
                countries = bundle.getStringArrayList(KEY_COUNTRIES)?.toSet() ?: singleton,
                years     = bundle.getStringArrayList(KEY_YEARS)?.toSet()     ?: singleton,
                order     = bundle.getString(KEY_ORDER) ?: "created",
                type      = bundle.getString(KEY_TYPE)  ?: "all",
                work      = bundle.getString(KEY_WORK)  ?: "any",
                rating    = bundle.getFloat(KEY_RATING, 0f),
                duration  = bundle.getString(KEY_DURATION) ?: "any",
                query     = bundle.getString(KEY_QUERY) ?: ""
            )
        }
    }

    override fun onDestroyView() {
        CatalogUpdates.unregister(this)
        // The generation is bumped before the job is cancelled and the overlays are dropped.
        operationQueueHead++
        operationLock?.popup?.dismiss()
        operationLock = null
        loadJob?.cancel()
        obsoleteOffset?.dismiss()
        obsoleteOffset = null
        loadingMore = false
        // Cleared last, so the teardown steps above can still run before the view goes away.
        binding = null
        super.onDestroyView()
    }

    override fun onPause() {
        // Unregistering here and in onDestroyView balances the registration made in every
        // onResume.
        CatalogUpdates.unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Registers only while a view exists, because the callback works on this fragment's view
        // state.
        if (binding != null) {
            CatalogUpdates.register(this, requireContext(), CatalogCallback(this, 2))
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // Writes the same keys onCreate reads back; the sets are copied into ArrayLists because
        // the Bundle API takes ArrayList.
        bundle.putStringArrayList(KEY_GENRES, ArrayList(filters.genres))
        bundle.putStringArrayList(KEY_COUNTRIES, ArrayList(filters.countries))
        bundle.putStringArrayList(KEY_YEARS, ArrayList(filters.years))
        bundle.putString(KEY_ORDER, filters.order)
        bundle.putString(KEY_TYPE, filters.type)
        bundle.putString(KEY_WORK, filters.work)
        bundle.putFloat(KEY_RATING, filters.rating)
        bundle.putString(KEY_DURATION, filters.duration)
        bundle.putString(KEY_QUERY, filters.query)
    }

    /**
     * The adapters are attached before updateGenres, which uses binding and genreAdapter; the
     * first page of posters is then requested, followed by the facets.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = bindViews(view)
        val optimalGridColumnCount = ViewUtils.gridColumns(requireContext())
        UiUtils.setupGridAdapter(binding!!.postersRecycler, genreAdapterData, optimalGridColumnCount)

        with(binding!!.postersRecycler) {
            addOnScrollListener(ScrollListener(1, this@FilterFragment))
        }

        binding!!.genreRecycler.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = genreAdapter
        }

        binding!!.swipeRefresh.apply {
            setColorSchemeColors(
                *intArrayOf(
                    ContextCompat.getColor(requireContext(), R.color.action_color)
                )
            )
            setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(requireContext(), R.color.tint)
            )
            setOnRefreshListener(ClickHandler(19, this@FilterFragment))
        }

        binding!!.retryButton.apply {
            setOnClickListener(ViewClickHandler(2, this@FilterFragment))
        }
        updateGenres()
        loadPosters(true)
        loadList(false)
    }

    // Looks up every view of the layout and fails with the id of the first one that is missing.
    private fun bindViews(view: View): ActivityListBinding {
        var id = 2131362123
        val retryButton = ViewBindings.findChildViewById<TextView>(view, id)
        if (retryButton != null) {
            id = 2131362228
            val genreRecycler = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, id)
            if (genreRecycler != null) {
                id = 2131362229
                val genreHeader = ViewBindings.findChildViewById<View>(view, id)
                if (genreHeader != null) {
                    id = 2131362586
                    val postersRecycler = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, id)
                    if (postersRecycler != null) {
                        id = 2131362722
                        val progress = ViewBindings.findChildViewById<ProgressBar>(view, id)
                        if (progress != null) {
                            id = 2131363276
                            val emptyState = ViewBindings.findChildViewById<LinearLayout>(view, id)
                            if (emptyState != null) {
                                id = 2131363277
                                val errorState = ViewBindings.findChildViewById<LinearLayout>(view, id)
                                if (errorState != null) {
                                    id = 2131363346
                                    val swipeRefresh = ViewBindings.findChildViewById<SwipeRefreshLayout>(view, id)
                                    if (swipeRefresh != null) {
                                        return ActivityListBinding(
                                            view as LinearLayout, retryButton, genreRecycler, genreHeader,
                                            postersRecycler, progress, emptyState, errorState, swipeRefresh
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id holds the last id tried, which is the first view that was missing.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    fun loadPosters(refresh: Boolean, keepVisible: Boolean = false, restoring: Boolean = false, source: String = "") {
        // A refresh always proceeds. A paging call returns when there is no view, when a load is
        // already running, or when the end has been reached; for example, refresh=false with
        // loadingMore=true returns at once.
        if (binding == null || (loadingMore && !refresh) || (!refresh && reachedEnd)) return
        StateOverlays.clear(binding!!.root)
        if (refresh) {
            // Only a refresh cancels the running job, so a paging call never interrupts another
            // load.
            loadJob?.cancel()
        }
        val requestId = ++operationQueue
        loadingMore = true
        loadError = false
        if (genreAdapterData.posters.size == 0) {
            obsoleteOffset?.dismiss()
            obsoleteOffset = AnchoredOverlays.createOverlay(binding!!.root, keepAlive = false)
        }
        // A restoring refresh keeps belowTheFold and reachedEnd as they are.
        if (refresh && !restoring) {
            belowTheFold = 0
            reachedEnd = false
            ViewUtils.setVisible(binding!!.emptyState, false)
            ViewUtils.setVisible(binding!!.errorState, false)
            ViewUtils.setVisible(binding!!.postersRecycler, genreAdapterData.posters.size > 0)
        }
        // With keepVisible false and no posters yet, the grid is hidden until results arrive.
        if (!keepVisible && genreAdapterData.posters.size == 0) {
            ViewUtils.setVisible(binding!!.postersRecycler, false)
        }
        // These values are captured now, so later filter changes or an onDestroyView do not alter
        // what the launched task receives.
        val state = filters
        val offset = if (refresh) 0 else belowTheFold
        val generation = operationQueueHead
        val serverKey = ServerConfigManager.endpoint.current()

        // Remember the first visible poster and its offset so the scroll position can be restored.
        val manager = binding!!.postersRecycler.layoutManager as? GridLayoutManager
        var anchor = manager?.findFirstVisibleItemPosition() ?: -1
        // When the anchor row is an ad row, the anchor moves to the row after it.
        if (anchor >= 0 && genreAdapterData.rows.getOrNull(anchor) is AdRow) anchor++
        val posterIndex = if (anchor >= 0) {
            (0..anchor).count { genreAdapterData.rows.getOrNull(it) !is AdRow } - 1
        } else {
            -1
        }
        // getOrNull returns null for -1 or an out-of-range index, so anchorId is null when there
        // is no usable anchor.
        val anchorId = (observableList.items.getOrNull(posterIndex) as Poster?)?.id
        val anchorOffset = manager?.findViewByPosition(anchor)?.let { it.top - binding!!.postersRecycler.paddingTop }

        // The job is stored so that the next refresh, or onDestroyView, can cancel it.
        loadJob = viewLifecycleOwner.lifecycleScope.launch(
            block = ContentLoadTask(
                refresh, source, this, state, offset, generation, requestId,
                serverKey, restoring, anchorId, anchorOffset, manager
            )
        )
    }

    fun updateGenres() {
        // The mode is compared in lowercase. Any unknown mode shows the non-main genres, falling
        // back to the main ones when there are none.
        val filtered = when (filterStrip.mode.lowercase()) {
            "off"  -> emptyList<Genre>()
            "all"  -> allData
            "main" -> allData.filter { it.isMain }
            "ids"  -> filterStrip.ids.mapNotNull { id -> allData.find { it.id == id.toInt() } }
            else   -> allData.filter { !it.isMain }.ifEmpty { allData.filter { it.isMain } }
        }
        // The first selected genre is appended when the current mode hides it. For example, with
        // mode "main" and a selected non-main "7", genre 7 is added at the end; the result is null
        // if the genre is already shown or not in allData.
        val pinned = filters.genres.firstOrNull()?.let { key ->
            if (filtered.any { it.id.toString() == key }) null
            else allData.find { it.id.toString() == key }
        }
        val displayed = filtered + listOfNotNull(pinned)
        // The genre row and its header are hidden together when no genre is displayed, even though
        // the chip list still gets its leading "0" chip.
        val visible = displayed.isNotEmpty()
        ViewUtils.setVisible(binding!!.genreRecycler, visible)
        ViewUtils.setVisible(binding!!.genreHeader, visible)

        // The "0" chip always comes first, followed by the displayed genres keyed by their id
        // strings.
        genreAdapter.updateChips(
            0,
            listOf(Chip2("0", getString(2131886150))) +
                    displayed.map { Chip2(it.id.toString(), it.displayTitle) }
        )
        // The selection is re-applied because updateChips replaced the chip list.
        selectGenreChip()
    }

    fun contentKind(): String {
        // all takes precedence over type, and any type other than "serie" or "movie" yields "all".
        return when {
            all -> "anime"
            type == "serie" -> "serie"
            type == "movie" -> "movie"
            else -> "all"
        }
    }

    fun selectGenreChip() {
        // No genres selects the "0" chip and one genre selects that chip. With several genres, the
        // selection is cleared and the previously selected chip is refreshed, so no single chip
        // appears chosen.
        when (filters.genres.size) {
            0    -> genreAdapter.selectKey("0")
            1    -> genreAdapter.selectKey(filters.genres.first())
            else -> { val prev = genreAdapter.selectedIndex; genreAdapter.selectedIndex = -1
                if (prev in 0 until genreAdapter.itemCount) genreAdapter.notifyItemChanged(prev) }
        }
    }

    fun loadList(refresh: Boolean) {
        // This local shadows the type field: the facets use the filter's type, not the fragment's
        // content kind.
        val type = filters.type
        viewLifecycleOwner.lifecycleScope.launch(
            block = FacetsLoadTask(this@FilterFragment, type, refresh)
        )
    }

    // ContentLoadTask and ScrollToItemTask read the load state above under these names.
    var generation: Long get() = operationQueueHead; set(value) { operationQueueHead = value }
    var requestId: Long get() = operationQueue; set(value) { operationQueue = value }
    var searchText: String get() = currentKey; set(value) { currentKey = value }
    var sortText: String get() = previousKey; set(value) { previousKey = value }
    var loading: Boolean get() = loadingMore; set(value) { loadingMore = value }
    var lastQuery: String? get() = pendingKey; set(value) { pendingKey = value }
    var page: Int get() = belowTheFold; set(value) { belowTheFold = value }
    val posterAdapterData: PosterList get() = observableList
    val loadingHandle: ContentLifecycleGuard? get() = obsoleteOffset
    val contentType: String get() = contentKind()
    val anime: Boolean get() = all
    /** Set when a failed load kept the posters shown and offered a retry instead of the error state. */
    var pendingRefresh = false

    companion object {
        /**
         * Argument keys, public so callers can build the fragment's arguments.
         */
        const val ARG_KIND            = "kind"
        const val ARG_ANIME           = "anime"
        const val ARG_INITIAL_GENRE   = "initial_genre"
        const val ARG_INITIAL_COUNTRY = "initial_country"

        /**
         * Keys for the filter state in the saved Bundle; onSaveInstanceState and onCreate must use
         * the same set.
         */
        private const val KEY_GENRES    = "filter_genres"
        private const val KEY_COUNTRIES = "filter_countries"
        private const val KEY_YEARS     = "filter_years"
        private const val KEY_ORDER     = "filter_order"
        private const val KEY_TYPE      = "filter_type"
        private const val KEY_WORK      = "filter_work"
        private const val KEY_RATING    = "filter_rating"
        private const val KEY_DURATION  = "filter_duration"
        private const val KEY_QUERY     = "filter_query"
    }
}
