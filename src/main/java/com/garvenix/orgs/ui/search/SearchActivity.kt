/*
 * Runs a search screen: typed, tapped or spoken terms pass through search() and performSearch(),
 * which query RemoteRepository, keep the poster and channel results, and rebuild a single grid
 * RecyclerView through submitItems() with diffing and scroll-anchor restore. When the query is
 * empty or shorter than two characters, showSuggestions() shows recent searches, trending posters,
 * browse tiles and genre chips. A counter bumped by cancelPendingSearch() tags each search
 * session, so a late network callback is dropped if another search has started since.
 * SessionStore.sessionGeneration and the server session key are also compared before and after
 * each request. Voice input drives an overlay with pulsing rings and bars while SpeechRecognizer
 * listens.
 */
package com.garvenix.orgs.ui.search

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import app.artwork.ViewUtils
import app.databinding.SearchBinding
import app.home.adapter.Channels
import app.home.adapter.EmptyItem
import app.home.adapter.Empty
import app.home.adapter.Filters
import app.home.adapter.Chips
import app.home.adapter.Header
import app.home.adapter.Hot
import app.home.adapter.LoadingItem
import app.home.adapter.Cell
import app.home.adapter.QuickTile
import app.home.adapter.RecentSearches
import app.home.adapter.HomeSectionAdapter
import app.home.adapter.SearchAction
import app.home.adapter.SearchCallback
import app.home.adapter.SearchItem
import app.home.adapter.SearchSpanSizeLookup
import app.home.adapter.Tiles
import app.home.adapter.TopResult
import app.home.util.HomeUtils
import app.jobs.ActivityLauncher
import app.jobs.BaseActivity
import app.library.GuardController
import app.library.SessionStore
import app.library.UpdateGate
import app.ui2.ContentLifecycleGuard
import app.ui2.AnchoredOverlays
import app.ui2.ItemDiffCallback
import app.ui2.clearPendingAction
import app.ui2.showDefaultSnackbar
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Extends BaseActivity, which supplies the fallbackAction hook assigned in onCreate.
 */
class SearchActivity : BaseActivity() {

    /**
     * Built by hand in onCreate from views looked up by id, then passed to setContentView.
     */
    lateinit var binding: SearchBinding
    /**
     * Holds the live row list that submitItems diffs against. onDestroy checks isInitialized
     * because onCreate can throw before the adapter is assigned.
     */
    lateinit var adapter: HomeSectionAdapter
    /**
     * Kept as a field because submitItems reads and restores the scroll position through it.
     */
    lateinit var gridLayoutManager: GridLayoutManager

    // ══════════ State ══════════
    var filterType = 0
    /**
     * Posters for the top-searches section, taken from RemoteRepository.cachedAuthSession only
     * when its key equals the current auth key.
     */
    var trendingPosters = listOf<Poster>()
    /**
     * Poster results shown by showResults. A failed search that returns nothing leaves the
     * previous list here, so the last published results can be shown again.
     */
    var searchResults = listOf<Poster>()
    /**
     * Channel results. They are shown under filter 0 or in the channels-only filter 4.
     */
    var channelResults = listOf<Channel>()
    /**
     * Up to 40 display titles taken from searchResults after each published search.
     */
    var suggestionTitles = listOf<String>()
    /**
     * The trimmed text of the latest search() call, valid or not. Async work compares against it
     * to find out whether its query is still current.
     */
    var currentQuery = ""
    /**
     * The query whose results were last published. Filter taps re-render against it, and a
     * different new query resets filterType to 0.
     */
    var submittedQuery = ""
    /**
     * Pair of session generation and server session key recorded when results were published. It
     * must equal the current pair before those results are reused on retry or failure.
     */
    var lastSearchKey: Pair<Long, String>? = null
    /**
     * Coroutine running performSearch. It is cancelled by every new search() call and in
     * onDestroy.
     */
    var searchJob: Job? = null
    /**
     * Incremented by each cancelPendingSearch(). A session captures it in beginSearchSession, and
     * callbacks compare against it to tell whether they are stale.
     */
    var searchVersion = 0L
    /**
     * Coroutine for loadHomeData. A new load cancels the one before it.
     */
    private var fetchJob: Job? = null
    /**
     * The overlay attached by the newest session. It is released when that session is superseded.
     */
    private var loadingIndicator: ContentLifecycleGuard? = null
    /**
     * True between the start of performSearch and publication. While set, showResults appends
     * loading rows and withholds the empty state.
     */
    var isLoading = false
    /**
     * When true, the next showResults scrolls to the top instead of keeping the scroll anchor, and
     * then clears the flag.
     */
    var skipNextEmptyState = false
    /**
     * Order matches filterType indices 0 to 4: all, movies, series, anime, channels. Lazy, so
     * getString runs only when results are first rendered.
     */
    private val filterLabels: List<String> by lazy {
        listOf(
            getString(R.string.search_filter_all),
            getString(R.string.search_tile_movies),
            getString(R.string.search_tile_series),
            getString(R.string.search_tile_anime),
            getString(R.string.search_tile_channels)
        )
    }
    /**
     * Terms shown as genre chips under suggestions and under the empty state. Tapping a chip
     * searches its text.
     */
    private val genreKeywords = listOf("أكشن", "دراما", "كوميدي", "رعب", "خيال علمي", "رومانسي", "تشويق", "تاريخي", "وثائقي", "جريمة", "مغامرة", "عائلي", "أنمي")
    /**
     * Recreated on every startVoiceRecognition and destroyed in onDestroy.
     */
    var speechRecognizer: SpeechRecognizer? = null
    @set:JvmName("assignListening")
    var isListening = false
    /**
     * Locale tag sent to the recognizer. applyLanguage switches it between "ar-EG" and "en-US".
     */
    private var speechLanguage = "ar-EG"
    var isPendingSearch = false

    // ── Voice pulse animations ──
    private var pulseAnimators = mutableListOf<ObjectAnimator>()
    var pulseScale = 0f
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The repeating bar-animation task. It is kept so resetPulse can remove it from mainHandler.
     */
    private var pulseRunnable: Runnable? = null
    /**
     * Asks for RECORD_AUDIO. When granted, requestVoiceInput runs again from the start, so the
     * availability check repeats and the overlay opens. When denied, only a toast is shown.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission())
            { if (it) requestVoiceInput()
    else ViewUtils.showToast(this, getString(R.string.search_voice_err_perm))
    }
    /**
     * Only errors and final results are handled. Partial results are requested in the intent but
     * ignored here.
     */
    private val recognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        // ERROR_CLIENT gets no toast, but every error still closes the voice overlay.
        override fun onError(error: Int) { if (error != SpeechRecognizer.ERROR_CLIENT) ViewUtils.showToast(this@SearchActivity, getString(R.string.search_voice_error)); stopVoiceInput() }
        override fun onResults(results: Bundle?) {
            // Takes the first recognition candidate, trimmed. A missing bundle or empty list
            // becomes "", which closes the overlay without searching.
            val match = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty().trim()
            stopVoiceInput()
            if (match.isNotEmpty()) {
                // Moves the cursor to the end of the recognized text. setText also fires the
                // TextWatcher, and the explicit search call then cancels that job and restarts
                // with the same term.
                binding.searchInput.setText(match); binding.searchInput.setSelection(match.length); search(match, false)
            }
        }
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    companion object {
        /**
         * Uses displayTitle unless it is blank, otherwise titleEn, trimmed. For example,
         * displayTitle "  " and titleEn " Dune " gives "Dune". Returns null when both are blank,
         * so callers can drop the poster with mapNotNull.
         */
        // Called by app.home.adapter.SearchSuggestionsJob.
        fun displayTitleOrNull(poster: Poster): String? = displayTitleOf(poster)

        fun displayTitleOf(poster: Poster): String? {
            val displayTitle = poster.primaryTitle
            val title = (if (displayTitle.isBlank()) poster.titleEn else displayTitle).trim()
            return if (title.isEmpty()) null else title
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // LIFECYCLE
    // ══════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent. The root is cast to FrameLayout below and set as the content
        // view.
        val view = layoutInflater.inflate(2131558451, null, false)
        @Suppress("UNCHECKED_CAST")
        fun <T : View> requireChild(id: Int): T {
            val child: View? = ViewBindings.findChildViewById<View>(view, id)
            // A null lookup throws NullPointerException naming the resource, so a layout that
            // lacks a required view fails here in onCreate.
            return child as T? ?: throw NullPointerException(
                "Missing required view with ID: ".plus(view.resources.getResourceName(id))
            )
        }
        // Not kept, but it must exist or requireChild throws.
        requireChild<ImageView>(2131361897)
        val btnBack = requireChild<ImageView>(2131362067)
        val btnClear = requireChild<ImageView>(2131362072)
        val btnVoice = requireChild<ImageView>(2131362097)
        val searchInput = requireChild<EditText>(2131362672)
        val langAr = requireChild<TextView>(2131362688)
        val langEn = requireChild<TextView>(2131362689)
        requireChild<ProgressBar>(2131362723)
        val micIcon = requireChild<ImageView>(2131362772)
        val recycler = requireChild<FocusSafeRecyclerView>(2131363094)
        val ring1 = requireChild<View>(2131363108)
        val ring2 = requireChild<View>(2131363109)
        val ring3 = requireChild<View>(2131363110)
        val voiceLabel = requireChild<TextView>(2131363553)
        val voiceClose = requireChild<ImageView>(2131363554)
        val voiceChips = requireChild<LinearLayout>(2131363555)
        val voiceHint = requireChild<TextView>(2131363557)
        val voicePanel = requireChild<LinearLayout>(2131363559)
        val voiceStatus = requireChild<TextView>(2131363560)
        val bar1 = requireChild<View>(2131363570)
        val bar2 = requireChild<View>(2131363571)
        val bar3 = requireChild<View>(2131363572)
        val bar4 = requireChild<View>(2131363573)
        val bar5 = requireChild<View>(2131363574)
        val bar6 = requireChild<View>(2131363575)
        val bar7 = requireChild<View>(2131363576)
        val bar8 = requireChild<View>(2131363577)
        val bar9 = requireChild<View>(2131363578)
        requireChild<LinearLayout>(2131363579)
        // The layout root has to be a FrameLayout, or this cast throws ClassCastException.
        val root = view as FrameLayout
        binding = SearchBinding(
            root, btnBack, btnClear, btnVoice, searchInput, langAr, langEn, micIcon, recycler,
            ring1, ring2, ring3, voiceLabel, voiceClose, voiceChips, voiceHint, voicePanel, voiceStatus,
            bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8, bar9
        )
        setContentView(root)
        // BaseActivity calls this after connectivity returns. It refreshes the trending data, not
        // the current search.
        fallbackAction = { loadHomeData() }

        // Pull-to-refresh also reloads only the home and trending data.
        ViewUtils.attachSwipeRefresh(this) { loadHomeData() }

        // ── Adapter ──
        adapter = HomeSectionAdapter(
            SearchCallback(this, 0),
            SearchCallback(this, 1),
            SearchCallback(this, 2),
            SearchCallback(this, 3),
            SearchAction(this, 5),
            SearchCallback(this, 4),
            SearchCallback(this, 6),
            SearchCallback(this, 5)
        )

        // The span count comes from ViewUtils for this screen. SearchSpanSizeLookup decides how
        // many spans each row type takes.
        gridLayoutManager = GridLayoutManager(this, ViewUtils.gridColumns(this)).apply {
            spanSizeLookup = SearchSpanSizeLookup(this@SearchActivity)
        }
        binding.rootRecycler.apply {
            layoutManager = gridLayoutManager
            adapter = this@SearchActivity.adapter
            // No item animator, so the diff updates from submitItems apply without change
            // animations.
            itemAnimator = null
            isNestedScrollingEnabled = false
        }

        // ── Buttons ──
        binding.btnBack.setOnClickListener { hideKeyboard(); finish() }
        // Clearing the text also fires the TextWatcher, which searches "" and shows suggestions.
        // The explicit showSuggestions(true) then scrolls to the top.
        binding.btnClear.setOnClickListener { binding.searchInput.text?.clear(); showSuggestions(true) }
        binding.btnSearch.setOnClickListener { hideKeyboard(); search(binding.searchInput.text?.toString().orEmpty(), false) }

        // ── Search input ──
        with(binding.searchInput) {
            // Every edit starts a search at once. There is no debounce; each keystroke cancels the
            // previous job through search().
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    search(s?.toString().orEmpty(), false)
                }
            })
            // The typed text's suggestions show first, then the search (SearchSuggestionsJob).
            addTextChangedListener(app.account.ProfileTextWatcher(5, this@SearchActivity))
            // Consumes every editor action, whatever its id, and searches the current text.
            setOnEditorActionListener { _, _, _ ->
                hideKeyboard()
                search(text?.toString().orEmpty(), false)
                true
            }
        }

        // ── Language buttons ──
        binding.btnLangAr.setOnClickListener { applyLanguage("ar-EG") }
        binding.btnLangEn.setOnClickListener { applyLanguage("en-US") }
        binding.btnVoiceCancel.setOnClickListener { stopVoiceInput() }
        binding.btnVoiceDone.setOnClickListener { stopVoiceInput() }
        binding.btnVoice.setOnClickListener { requestVoiceInput() }
        binding.voiceStatus.setOnClickListener(app.home.adapter.SearchClickListener(this, 4))

        // ── Trending chips ──
        for (chip in listOf("المداح", "مسلسل أجنبي", "هجوم العمالقة", "أكشن", "قنوات رياضية")) {
            val chipView = TextView(this).apply {
                text = chip
                setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.search_hint_text))
                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(R.drawable.bg_trending_chip)
                // 13dp horizontal and 8dp vertical padding, converted to pixels by ViewUtils.dp.
                val horizontal = ViewUtils.dpToPx(this@SearchActivity, 13f)
                setPadding(horizontal, ViewUtils.dpToPx(this@SearchActivity, 8f), horizontal, ViewUtils.dpToPx(this@SearchActivity, 8f))
                setOnClickListener { binding.searchInput.setText(chip); search(chip, false) }
            }
            val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = ViewUtils.dpToPx(this@SearchActivity, 8f) }
            binding.trendingChips.addView(chipView, params)
        }

        // Reuse the cached trending list only when it belongs to the current auth key
        trendingPosters = RemoteRepository.cachedAuthSession
            ?.takeIf { it.first == RemoteRepository.buildAuthKey() }
            ?.second
            ?: emptyList()
        // Renders suggestions at once from the cached trending list before the network load
        // finishes.
        showSuggestions(false)
        loadHomeData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // cancelPendingSearch bumps searchVersion, so any callback still in flight sees a stale
        // version and does nothing.
        searchJob?.cancel(); fetchJob?.cancel(); cancelPendingSearch()
        // Removes the repeating bar-pulse runnable and any other posts on the main handler.
        mainHandler.removeCallbacksAndMessages(null)
        stopPulseAnimations()
        resetPulse()
        if (::adapter.isInitialized) {
            // Copies the list before stopping each skeleton, then empties it.
            adapter.animatingHolders.toList().forEach { it.stopAnimation() }
            adapter.animatingHolders.clear()
        }
        // Destroy errors are swallowed by runCatching, and the reference is cleared so it is never
        // reused.
        speechRecognizer?.runCatching { destroy() }; speechRecognizer = null
    }

    // ══════════════════════════════════════════════════════════════════════
    // VOICE
    // ══════════════════════════════════════════════════════════════════════

    fun stopVoiceInput() {
        // A stop failure is ignored. The UI is reset and the overlay fades out over 140ms, then is
        // hidden when the fade ends.
        speechRecognizer?.runCatching { stopListening() }
        setListening(false); binding.voiceOverlay.animate().alpha(0f).setDuration(140)
            .withEndAction { ViewUtils.setVisible(binding.voiceOverlay, false) }.start()
    }

    /**
     * Also clears focus from the input, so the caret and IME do not reappear on their own.
     */
    fun hideKeyboard() { (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(binding.searchInput.windowToken, 0); binding.searchInput.clearFocus() }

    // ══════════════════════════════════════════════════════════════════════
    // POSTER CLICK
    // ══════════════════════════════════════════════════════════════════════

    fun onPosterClicked(poster: Poster) {
        // A click counts as a search click only when the query has at least 2 characters, its
        // results are the published ones, and the poster is among those results. Taps on trending
        // or top-search rows therefore are not recorded.
        val isCurrentResult =
            currentQuery.length >= 2 &&
                currentQuery == submittedQuery &&
                searchResults.any { it.id == poster.id }
        if (isCurrentResult) {
            // Recording runs in the lifecycle scope. Opening the poster below does not wait for
            // it.
            lifecycleScope.launch { RemoteRepository.reportSearchSelected(poster.id) }
        }
        ActivityLauncher.openPoster(this, poster)
    }

    // ══════════════════════════════════════════════════════════════════════
    // LOAD
    // ══════════════════════════════════════════════════════════════════════

    fun loadHomeData() {
        // Only one home load runs at a time. Starting a new one cancels the previous.
        fetchJob?.cancel()
        // A loading overlay is attached only while suggestions are showing. It appears at once
        // when trending posters are already cached. beginSearchSession also bumps searchVersion,
        // which makes any earlier search session stale.
        val session = if (currentQuery.isBlank()) beginSearchSession(trendingPosters.isNotEmpty()) else null
        // Captured before the request so a session change during the fetch can be detected
        // afterwards.
        val generation = SessionStore.sessionGeneration
        val sessionKey = ServerConfigManager.apiConfig.currentKey()
        fetchJob = lifecycleScope.launch {
            // Called for its effect of refreshing the cached auth session. Its return value is not
            // used here.
            RemoteRepository.getHomeCategoryPostersMap()
            val updatedTrending = RemoteRepository.cachedAuthSession
                ?.takeIf { it.first == RemoteRepository.buildAuthKey() }
                ?.second
                .orEmpty()
            // If the session generation or server key changed while fetching, the trending list
            // may belong to another session, so it is discarded and only the overlay is released.
            if (generation != SessionStore.sessionGeneration ||
                sessionKey != ServerConfigManager.apiConfig.currentKey()
            ) {
                session?.second?.release()
                return@launch
            }
            trendingPosters = updatedTrending
            // The suggestions are not redrawn when the user has typed a query or a search is
            // loading, so results on screen are not replaced.
            if (!isLoading && currentQuery.isBlank()) showSuggestions(false)
            session?.second?.requestPreDraw()
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // SUGGESTIONS — immediate, diffed
    // ══════════════════════════════════════════════════════════════════════

    fun showSuggestions(animate: Boolean) {
        // Suggestions always clear the loading state, so showResults will not append loading rows
        // afterwards.
        isLoading = false
        val items = ArrayList<SearchItem>()
        val recent = SessionStore.getRecentSearches()
        // The header's action key "clear_recent" is what the adapter's header callback checks in
        // order to wipe the stored recent searches.
        if (recent.isNotEmpty()) { items.add(Header(getString(R.string.search_recent_title), getString(R.string.search_clear), "clear_recent")); items.add(RecentSearches(ArrayList(recent))) }
        // At most 6 trending posters, ranked from 1. For example, 9 cached posters produce Hot
        // ranks 1 to 6.
        if (trendingPosters.isNotEmpty()) { items.add(Header(getString(R.string.search_top_searches), null, null)); trendingPosters.take(6).forEachIndexed { i, p -> items.add(Hot(p, i + 1)) } }
        items.add(Header(getString(R.string.search_browse), null, null))
        // Each tile puts a fixed browse string in the input and searches it, the same way a typed
        // query would run.
        items.add(Tiles(listOf(QuickTile(getString(R.string.search_tile_movies), R.drawable.ic_movie, { binding.searchInput.setText(getString(R.string.search_browse_movies)); search(getString(R.string.search_browse_movies), false) }), QuickTile(getString(R.string.search_tile_series), R.drawable.ic_series, { binding.searchInput.setText(getString(R.string.home_tv_series_browse)); search(getString(R.string.home_tv_series_browse), false) }), QuickTile(getString(R.string.search_tile_anime), R.drawable.ic_anime, { binding.searchInput.setText(getString(R.string.nav_anime)); search(getString(R.string.nav_anime), false) }), QuickTile(getString(R.string.search_tile_channels), R.drawable.ic_channel, { binding.searchInput.setText(getString(R.string.search_browse_channels)); search(getString(R.string.search_browse_channels), false) }))))
        // EmptyItem ends the list.
        items.add(Header(getString(R.string.search_genre_title), null, null)); items.add(Chips(genreKeywords)); items.add(EmptyItem.INSTANCE)
        // preserveScroll is false, so suggestions never restore a scroll anchor. They scroll to
        // the top only when animate is true.
        submitItems(items, animate, false)
    }

    // ══════════════════════════════════════════════════════════════════════
    // RESULTS — WITH FILTER + grid + centering
    // ══════════════════════════════════════════════════════════════════════

    fun showResults(query: String, animate: Boolean) {
        val items = ArrayList<SearchItem>()

        // ── Apply filter: 0 all, 1 movies, 2 series, 3 anime, 4 channels only ──
        val filtered = searchResults.filter { p ->
            when (filterType) {
                0 -> true
                1 -> HomeUtils.classifyPosterType(p).let { it == "movie" || it.isEmpty() }
                2 -> HomeUtils.classifyPosterType(p).let { it == "serie" || it.isEmpty() }
                3 -> HomeUtils.classifyPosterType(p).let { it == "anime" || it.isEmpty() }
                else -> false
            }
        }

        // For example, with 3 channels, filter 0 or 4 shows them, while filter 1 hides them even
        // though they were found.
        val showChannels = channelResults.isNotEmpty() && (filterType == 0 || filterType == 4)

        // Always show filters first
        items.add(Filters(filterLabels, filterType))

        if (filterType == 4) {
            // Channels only mode
            if (channelResults.isNotEmpty()) {
                items.add(Header(getString(R.string.home_live_channels), null, null))
                items.add(Channels(channelResults))
            } else if (isLoading) {
                // Waiting for channels
                items.add(Header(getString(R.string.home_live_channels), null, null))
                repeat(3) { items.add(LoadingItem.INSTANCE) }
            }
        } else {
            // Movies/series/anime mode
            items.add(Header(getString(R.string.search_results_count, query, filtered.size), null, null))

            // Only the "all" filter promotes the first result to a TopResult. With another
            // filter, or no results, every poster becomes a plain Cell.
            filtered.firstOrNull()?.takeIf { filterType == 0 }?.let { first ->
                items.add(TopResult(first))
                filtered.drop(1).forEach { items.add(Cell(it)) }
            } ?: filtered.forEach { items.add(Cell(it)) }

            if (showChannels) {
                items.add(Header(getString(R.string.home_live_channels), null, null))
                items.add(Channels(channelResults))
            }
        }

        // If no content and not loading → show empty state
        if (!isLoading && filtered.isEmpty() && !showChannels) {
            items.clear()
            items.add(Filters(filterLabels, filterType))
            items.add(Empty(getString(R.string.search_no_results)))
            items.add(Header(getString(R.string.search_genre_title), null, null))
            items.add(Chips(genreKeywords)); items.add(EmptyItem.INSTANCE)
        } else {
            // Related terms: first the titles of up to 8 filtered posters, then recent searches,
            // dropping any that equal the query ignoring case. The linked set removes duplicates
            // and keeps that order, and at most 8 are shown. For example, query "dune" with titles
            // ["Dune", "Dune 2"] and recents ["x"] gives ["Dune 2", "x"].
            val titles = linkedSetOf<String>()
            filtered.take(8).mapNotNull { displayTitleOf(it) }.filterNotTo(titles) { it.equals(query, ignoreCase = true) }
            SessionStore.getRecentSearches().filterNotTo(titles) { it.equals(query, ignoreCase = true) }
            titles.take(8).takeIf { it.isNotEmpty() }?.let { items.add(Header(getString(R.string.search_broadcaster_related), null, null)); items.add(Chips(it)) }
        }

        // Show loading spinner at bottom if still loading
        if (isLoading) { repeat(3) { items.add(LoadingItem.INSTANCE) } }

        // After a fresh search (skipNextEmptyState set), the first render scrolls to the top.
        // Later renders, such as filter taps, keep the scroll anchor.
        submitItems(items, animate || skipNextEmptyState, !(animate || skipNextEmptyState))
        skipNextEmptyState = false
    }

    // ══════════════════════════════════════════════════════════════════════
    // SEARCH
    // ══════════════════════════════════════════════════════════════════════

    // Rejects queries longer than 256 UTF-8 bytes or containing control characters
    fun validateQuery(q: String): Boolean {
        // The limit is in UTF-8 bytes, not characters. 129 Arabic letters take 258 bytes and are
        // rejected, while 256 ASCII letters pass. Any character below a space, such as tab or
        // newline, and DEL also fail.
        val valid = q.toByteArray(Charsets.UTF_8).size <= 256 &&
                !q.any { c ->
                    c < ' ' || c == '\u007f'
                }
        binding.searchInput.error = if (valid) null else getString(R.string.search_error_invalid_input)
        // An invalid query drops the loading state and any retry banner and returns to
        // suggestions. The field error stays until a valid query clears it.
        if (!valid) { isLoading = false; skipNextEmptyState = false; clearPendingAction(binding.root); showSuggestions(true) }
        return valid
    }

    /**
     * Every call cancels the running search and bumps searchVersion before validating, so even
     * rejected or short input invalidates older requests.
     */
    fun search(query: String, preserveResults: Boolean) {
        val clean = query.trim()
        currentQuery = clean
        searchJob?.cancel(); cancelPendingSearch()
        if (!validateQuery(clean)) return
        // One-character and empty queries never reach the network. For example, "a" or "  " shows
        // suggestions.
        if (clean.length < 2) { skipNextEmptyState = false; showSuggestions(true); return }
        searchJob = lifecycleScope.launch {
            performSearch(clean, preserveCurrentResults = preserveResults)
        }
    }

    /**
     * Retry is used by snackbars and the adapter. It is ignored if the user has since changed the
     * query, and it asks performSearch to keep the published results visible.
     */
    private fun retryIfCurrent(query: String) {
        if (query == currentQuery) search(query, true)
    }

    /**
     * Shows loading rows, runs the combined poster and channel search, drops the outcome if it is
     * stale, retries once if the session changed mid-request, then stores the results, updates
     * recent searches and renders. retryIfStale limits that automatic retry to a single attempt.
     */
    /** The search ProfileTextWatcher (kind 5) starts for a query of two characters or more: the matching suggestions, then the search. */
    suspend fun searchSuggestions(query: String) = app.home.adapter.searchSuggestionsJob(this, query)

    suspend fun performSearch(query: String, retryIfStale: Boolean = true, preserveCurrentResults: Boolean = false) {
        clearPendingAction(binding.root)
        val generation = SessionStore.sessionGeneration
        val sessionKey = ServerConfigManager.apiConfig.currentKey()
        val searchKey = generation to sessionKey
        // True only for a retry of the same query under the same session pair with no guard or
        // update gate active. In that case the current rows stay on screen instead of being
        // replaced by skeletons.
        val samePublishedResults = preserveCurrentResults && submittedQuery == query &&
                lastSearchKey == searchKey && !GuardController.active && !UpdateGate.active
        adapter.query = query
        isLoading = true
        // A fresh search makes the next showResults scroll to the top. A preserved retry keeps the
        // user's position.
        skipNextEmptyState = !samePublishedResults
        // Bumps searchVersion and captures the new value. Every later check compares session.first
        // against the live counter.
        val session = beginSearchSession(samePublishedResults)
        // Show progressive loading cards immediately
        if (!samePublishedResults) {
            val loadingItems = ArrayList<SearchItem>(9)
            // Nine placeholders, as the inline note says three rows. animate=true scrolls to the
            // top.
            repeat(9) { loadingItems.add(LoadingItem.INSTANCE) } // 3 rows of loading
            submitItems(loadingItems, animate = true, preserveScroll = false)
        }

        // Posters and channels report readiness separately
        var postersReady = false
        var channelsReady = false

        // The first callback runs when posters arrive and the second when channels arrive. Both
        // only set the ready flags that performSearch reads after the call returns.
        val result = RemoteRepository.searchAllResults(
            query,
            { posters ->
                postersReady = true
                // Show posters while channels are still loading
                if (!samePublishedResults && currentQuery == query && session.first == searchVersion &&
                    generation == SessionStore.sessionGeneration &&
                    sessionKey == ServerConfigManager.apiConfig.currentKey()
                ) {
                    searchResults = posters
                    showResults(query, false)
                }
            },
            { channelsReady = true }
        )
        val resultData = result.value ?: com.garvenix.orgs.data.model.SearchResult()

        // A newer search or a closing activity makes this result stale. Only the overlay is
        // released, and nothing is rendered.
        if (currentQuery != query || session.first != searchVersion || isFinishing || isDestroyed) { session.second.release(); return }
        if (generation != SessionStore.sessionGeneration || sessionKey != ServerConfigManager.apiConfig.currentKey()) {
            session.second.release()
            // The session changed during the request, so the search runs once more with
            // retryIfStale=false. That call uses preserveCurrentResults=false and shows skeletons
            // again. A second session change falls through to suggestions and a retry snackbar.
            if (retryIfStale && !GuardController.active && !UpdateGate.active) { performSearch(query, false); return }
            isLoading = false
            showSuggestions(false)
            showDefaultSnackbar(binding.root) { retryIfCurrent(query) }
            return
        }

        isLoading = false
        // For a preserved retry, content means at least one part reported readiness. Otherwise it
        // means posters or channels are non-empty. For example, a fresh search with 0 posters and
        // 2 channels has content.
        val hasContent = !(if (samePublishedResults) !postersReady && !channelsReady else resultData.posters.isEmpty() && resultData.channels.isEmpty())
        if (!result.ok && !hasContent) {
            // A failed request with nothing to show restores the previous results if they belong
            // to the current session pair. Otherwise it shows suggestions, and in both cases it
            // offers a retry.
            if (lastSearchKey == searchKey && !submittedQuery.isBlank() && !GuardController.active && !UpdateGate.active) showResults(submittedQuery, false) else showSuggestions(false)
            session.second.release()
            showDefaultSnackbar(binding.root) { retryIfCurrent(query) }
            return
        }
        // A new query resets the filter to "all". Re-running the same query keeps the chosen
        // filter.
        if (submittedQuery != query) filterType = 0
        submittedQuery = query; lastSearchKey = searchKey
        val term = query.trim()
        if (term.isNotEmpty()) {
            // Moves the term to the front, removing case-insensitive duplicates, and keeps 10 at
            // most. For example, ["Foo", "bar"] plus "foo" becomes ["foo", "bar"]. The list is
            // stored newline-joined under "search_recent".
            val recent = SessionStore.getRecentSearches().toMutableList()
            recent.removeAll { it.equals(term, ignoreCase = true) }
            recent.add(0, term)
            while (recent.size > 10) recent.removeAt(recent.size - 1)
            SessionStore.sp.edit().putString("search_recent", recent.joinToString("\n")).apply()
        }
        // On a preserved retry, only the parts whose callbacks fired are replaced, so a part that
        // did not arrive keeps its old data.
        if (!samePublishedResults || postersReady) searchResults = resultData.posters
        if (!samePublishedResults || channelsReady) channelResults = resultData.channels
        suggestionTitles = searchResults.mapNotNull { displayTitleOf(it) }.take(40)

        showResults(query, false)
        // The overlay is told to wait for the next draw; the overlay's own code defines what it
        // then does.
        session.second.requestPreDraw()

        // Show a retry banner when the search failed
        if (!result.ok) {
            // A partial failure that still returned content publishes it and also offers a retry.
            showDefaultSnackbar(binding.root) { retryIfCurrent(query) }
        }
    }

    /**
     * Invalidates any earlier session and its overlay first, then pairs the new version with a
     * fresh overlay on the recycler. immediate is passed on to AnchoredOverlays.attach.
     */
    fun beginSearchSession(immediate: Boolean): Pair<Long, ContentLifecycleGuard> {
        cancelPendingSearch()
        val overlay = AnchoredOverlays.createOverlay(binding.rootRecycler, immediate)
        loadingIndicator = overlay
        return searchVersion to overlay
    }

    fun cancelPendingSearch() {
        // Any session holding the old value now fails its session.first == searchVersion check.
        searchVersion += 1L
        loadingIndicator?.release()
        loadingIndicator = null
    }

    // ══════════════════════════════════════════════════════════════════════
    // VOICE SEARCH
    // ══════════════════════════════════════════════════════════════════════

    fun setListening(listening: Boolean) {
        isListening = listening
        binding.btnVoice.setBackgroundResource(if (listening) R.drawable.bg_search_voice_button_listening else R.drawable.bg_search_voice_button)
        if (listening) {
            binding.voiceStatus.setText(R.string.search_voice_stop)
            // Animate pulse rings
            stopPulseAnimations()
            // Each ring animates scale 0.55 to 1.35 and alpha 0.85 to 0 over 2200ms, reversing
            // forever. Start delays of 0, 700 and 1400ms stagger the three rings.
            listOf(binding.voiceRing1, binding.voiceRing2, binding.voiceRing3).forEachIndexed { index, ring ->
                ring.scaleX = 0.55f; ring.scaleY = 0.55f; ring.alpha = 0.9f
                val sx = ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.55f, 1.35f).apply { duration = 2200; startDelay = index * 700L; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE; interpolator = LinearInterpolator() }
                val sy = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.55f, 1.35f).apply { duration = 2200; startDelay = index * 700L; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE; interpolator = LinearInterpolator() }
                val al = ObjectAnimator.ofFloat(ring, View.ALPHA, 0.85f, 0f).apply { duration = 2200; startDelay = index * 700L; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE; interpolator = LinearInterpolator() }
                sx.start(); sy.start(); al.start()
                pulseAnimators.add(sx); pulseAnimators.add(sy); pulseAnimators.add(al)
            }
            // Removes any bar runnable still scheduled before a new one is posted, so two loops
            // never run together.
            resetPulse()
            val pulseTargets = pulseTargets()
            for (i in pulseTargets.indices) {
                val bar = pulseTargets[i]
                // Posted so height is measured. Pivoting at the bottom makes the bars grow upward
                // from a resting scale of 0.16.
                bar.post { bar.pivotY = bar.height.toFloat(); bar.scaleY = 0.16f }
            }
            val runnable = object : Runnable {
                override fun run() {
                    for (i in pulseTargets.indices) {
                        val bar = pulseTargets[i]
                        bar.pivotY = bar.height.toFloat()
                        // Every 250ms each bar picks a random scale in [0.16, 1.01) and alpha in
                        // [0.32, 1.0). Durations grow by 30ms per bar, from 420ms for the first
                        // bar to 660ms for the ninth, so the animations overlap.
                        bar.animate().scaleY(0.16f + kotlin.random.Random.nextFloat() * 0.85f).alpha(0.32f + kotlin.random.Random.nextFloat() * 0.68f).setDuration(420 + i * 30L).start()
                    }
                    // Reschedules itself until resetPulse removes it.
                    mainHandler.postDelayed(this, 250)
                }
            }
            pulseRunnable = runnable
            mainHandler.post(runnable)
        } else {
            binding.voiceStatus.setText(R.string.search_voice_start)
            stopPulseAnimations()
            resetPulse()
        }
    }

    fun applyLanguage(language: String) {
        speechLanguage = language
        val ar = language.startsWith("ar")
        // Highlights the chosen language button and clears the background of the other.
        binding.btnLangAr.setBackgroundResource(if (ar) R.drawable.bg_language_selected else android.R.color.transparent)
        binding.btnLangAr.setTextColor(ContextCompat.getColor(this, if (ar) R.color.search_selected_text else R.color.search_hint_text))
        binding.btnLangEn.setBackgroundResource(if (ar) android.R.color.transparent else R.drawable.bg_language_selected)
        binding.btnLangEn.setTextColor(ContextCompat.getColor(this, if (ar) R.color.search_hint_text else R.color.search_selected_text))
        // While listening, a language change takes effect at once by recreating the recognizer
        // with the new locale.
        if (isListening) startVoiceRecognition()
    }

    // ── Voice pulse helpers ──
    private fun pulseTargets(): List<View> = listOf(binding.voiceBar1, binding.voiceBar2, binding.voiceBar3, binding.voiceBar4, binding.voiceBar5, binding.voiceBar6, binding.voiceBar7, binding.voiceBar8, binding.voiceBar9)

    /**
     * Cancels the ring animators and puts the rings back at scale 0.55 and alpha 0.9, the same
     * values the listening start uses.
     */
    private fun stopPulseAnimations() {
        pulseAnimators.forEach { it.cancel() }
        pulseAnimators.clear()
        // Reset all rings to their initial state
        listOf(binding.voiceRing1, binding.voiceRing2, binding.voiceRing3).forEach { ring ->
            ring.scaleX = 0.55f; ring.scaleY = 0.55f; ring.alpha = 0.9f
        }
    }

    /**
     * Stops the bar loop and lowers the bars to the resting scale of 0.16. Their alpha is not
     * reset.
     */
    private fun resetPulse() {
        pulseRunnable?.let { mainHandler.removeCallbacks(it) }; pulseRunnable = null
        for (bar in pulseTargets()) { bar.scaleY = 0.16f }
        pulseScale = 0f
    }

    fun startVoiceRecognition() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { ViewUtils.showToast(this, getString(R.string.search_voice_error)); return }
        // Any previous recognizer is destroyed before a new one is created, so only one listener
        // is ever attached.
        speechRecognizer?.runCatching { destroy() }
        // A creation failure becomes null, which shows an error and closes the overlay.
        val recognizer = runCatching { SpeechRecognizer.createSpeechRecognizer(this) }.getOrNull()
        if (recognizer == null) { ViewUtils.showToast(this, getString(R.string.search_voice_error)); stopVoiceInput(); return }
        speechRecognizer = recognizer
        recognizer.setRecognitionListener(recognitionListener)
        // Requests one free-form result in the chosen language, with partial results and a prompt.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguage); putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, speechLanguage); putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1); putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true); putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_voice_prompt)) }
        // The listening UI starts before startListening. If that call throws, the UI is switched
        // back off, but the overlay stays open.
        setListening(true); runCatching { recognizer.startListening(intent) }.onFailure { setListening(false) }
    }

    fun requestVoiceInput() {
        // Checks availability before permission, so devices without recognition never see a
        // permission prompt.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            ViewUtils.showToast(this, getString(R.string.search_voice_error))
            return
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            return
        }
        hideKeyboard()
        ViewUtils.setVisible(binding.voiceOverlay, true)
        // Fades the overlay in from transparent over 170ms.
        binding.voiceOverlay.alpha = 0f
        binding.voiceOverlay.animate().alpha(1f).setDuration(170).start()
        startVoiceRecognition()
    }

    // ══════════════════════════════════════════════════════════════════════
    // DIFFING
    // ══════════════════════════════════════════════════════════════════════

    // SearchSuggestionsJob's form: release resets the list's focus safety, scrollToTop jumps to the top.
    fun submitItems(items: List<SearchItem>, release: Boolean, scrollToTop: Boolean) {
        if (release) binding.rootRecycler.resetFocusSafety()
        submitItems(ArrayList(items), scrollToTop, !scrollToTop)
    }

    fun submitItems(items: ArrayList<SearchItem>, animate: Boolean, preserveScroll: Boolean) {
        // Only animated updates reset the recycler's focus safety. They also jump to the top
        // below.
        if (animate) binding.rootRecycler.resetFocusSafety()
        // Capture the first visible item and its pixel offset to restore the scroll position after the update.
        val anchorIndex = if (preserveScroll) gridLayoutManager.findFirstVisibleItemPosition() else -1
        // With preserveScroll off, the index is -1, so getOrNull gives null and no restore
        // happens.
        val anchorItem = adapter.items.getOrNull(anchorIndex)
        val anchorOffset = gridLayoutManager.findViewByPosition(anchorIndex)
            ?.let { gridLayoutManager.getDecoratedTop(it) - binding.rootRecycler.paddingTop }
        val old = adapter.items.toList(); adapter.items.clear(); adapter.items.addAll(items)
        // The old and new lists are compared without move detection, and the minimal update events
        // are sent to the adapter.
        DiffUtil.calculateDiff(ItemDiffCallback(old, adapter.items.toList(), 0), false)
            .dispatchUpdatesTo(adapter)
        when {
            animate -> gridLayoutManager.scrollToPositionWithOffset(0, 0)
            anchorItem != null && anchorOffset != null && items.isNotEmpty() -> {
                // Looks for the anchored row in the new list. If it is gone, the old index is
                // used, capped at the last index. For example, anchor 12 in a new list of 10 rows
                // restores to row 9.
                val targetPosition = items.indexOfFirst { isSameRow(anchorItem, it) }
                    .takeIf { it >= 0 }
                    ?: anchorIndex.coerceAtMost(items.lastIndex)
                gridLayoutManager.scrollToPositionWithOffset(targetPosition, anchorOffset)
            }
        }
    }

    /**
     * Posters and top results match by poster id, so an updated copy of the same poster still
     * serves as the anchor. Other rows rely on equality.
     */
    private fun isSameRow(old: SearchItem, new: SearchItem): Boolean = when {
        old is Cell && new is Cell -> old.poster.id == new.poster.id
        old is TopResult && new is TopResult -> old.poster.id == new.poster.id
        else -> old == new
    }
}
