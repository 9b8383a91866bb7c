/*
 * Shows one day's football matches as a scrolling list of collapsible sections, filtered by
 * provider, day and league, and loads more pages as the user scrolls. Every load goes through
 * loadMatches, which fetches a page off the main thread and, if no newer refresh has started,
 * merges it into matches and calls rebuildList. rebuildList rebuilds the whole row list:
 * live matches in a live section, then the remaining matches grouped by competition. The day
 * tabs, provider tabs and league chips only change state and then ask for a refresh, and collapsed
 * sections are kept in shared preferences.
 */
package app.matches.actions

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.artwork.ViewUtils
import app.databinding.SubscriptionBinding
import app.home.HomeSectionAdapter
import app.ui2.AnchoredOverlays
import app.ui2.Chip2
import app.ui2.ChipAdapter
import app.ui2.UiUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.LiveProviderPriority
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.MatchLeague
import com.garvenix.orgs.ui.MainActivity
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui2.clearPendingAction

class MatchListFragment : Fragment(R.layout.subscription) {
    companion object {
        private const val KEY_MATCH_PROVIDER = "match_provider"
        private const val KEY_MATCH_DAY = "match_day"
        private const val COLLAPSED_PREFS = "sd_match_ui"
        private const val KEY_COLLAPSED_LEAGUES = "collapsed"
    }

    private var _b: SubscriptionBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; the async paths read _b and return early
     * instead.
     */
    private val b get() = _b!!
    private var loadJob: Job? = null
    /**
     * Increased only by refresh loads, so a finished request whose snapshot no longer matches
     * belongs to an older refresh and is dropped.
     */
    var requestCount = 0
    /**
     * Stops the scroll listener from stacking page loads; a refresh ignores it.
     */
    private var loading = false

    /**
     * The second callback receives a section's competition name, the same string rebuildList
     * stores as competitionKey.
     */
    private val homeAdapter =
        HomeSectionAdapter(MatchClickHandler(this, 0), MatchClickHandler(this, 1))
    val matchAdapter = ChipAdapter { _: Any?, chip: Any? -> updateChip((chip as Chip2).chipKey) }
    var matchProvider = "all"
    var matchDay = "today"
    var leagueFilter = ""

    /**
     * matches collects every page loaded for the current day, provider and league; allMatches is a
     * read-only copy taken after each page.
     */
    val matches = ArrayList<Match>()
    var leagues: List<MatchLeague> = emptyList()
    var allMatches: List<Match> = emptyList()
    var hasMorePages = false
    /**
     * Holds competition titles whose sections show only their header.
     */
    val collapsedLeagues = HashSet<String>()
    private var pendingReload = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        matchProvider =
            LiveProviderPriority
                .restoreMatchProvider(savedInstanceState?.getString(KEY_MATCH_PROVIDER))
        // Any saved value other than the three day names falls back to "today".
        matchDay =
            savedInstanceState?.getString(KEY_MATCH_DAY)
                ?.takeIf { it in listOf("yesterday", "today", "tomorrow") } ?: "today"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the job and clearing loading lets the next view start a fresh load instead of
        // waiting on this one.
        loadJob?.cancel()
        loading = false
        // The overlay is hidden while the binding is still reachable, before it is set to null.
        _b?.let { AnchoredOverlays.setAnchorOverlay(4, it.shimmerOverlay, false) }
        _b = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_MATCH_PROVIDER, matchProvider)
        outState.putString(KEY_MATCH_DAY, matchDay)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _b = SubscriptionBinding.bind(view)
        // Reloaded from preferences on each new view, so it matches toggles made under an earlier
        // view.
        collapsedLeagues.clear()
        collapsedLeagues.addAll(
            requireContext().getSharedPreferences(COLLAPSED_PREFS, android.content.Context.MODE_PRIVATE)
                .getStringSet(KEY_COLLAPSED_LEAGUES, emptySet()).orEmpty(),
        )
        b.rail.layoutManager = LinearLayoutManager(requireContext())
        b.rail.adapter = homeAdapter
        b.rail.itemAnimator = null
        b.rail.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                    val lm = r.layoutManager as? LinearLayoutManager ?: return
                    val pos = lm.findLastVisibleItemPosition()
                    // Loads the next page once the last visible row is within four of the end,
                    // e.g. row 16 of 20. loadMatches ignores the call while a load is running or
                    // no pages remain.
                    if (pos >= homeAdapter.itemCount - 4) loadMatches(refresh = false)
                }
            },
        )
        b.matchLeagueRail.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        b.matchLeagueRail.adapter = matchAdapter
        b.swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.accent_main))
        b.swipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireContext(), R.color.surface_overlay))
        b.swipe.setOnRefreshListener {
            // A pull-to-refresh cancels any page load still running, then starts over from offset
            // zero.
            loadJob?.cancel()
            loading = false
            loadMatches(refresh = true)
        }
        b.retry.setOnClickListener { loadMatches(refresh = true) }
        b.dayPrevious.setOnClickListener { selectDay("yesterday") }
        b.dayToday.setOnClickListener { selectDay("today") }
        b.dayTomorrow.setOnClickListener { selectDay("tomorrow") }

        // These tabs choose the provider, not the day; the map key is the provider id.
        for ((key, tab) in dayTabs(b)) {
            tab.setOnClickListener { selectMatchProvider(key) }
        }

        updateDaySelection()
        // Passing the current day leaves changed false, so this only marks the day tab and starts
        // the first refresh.
        selectDay(matchDay)
    }

    // Provider tabs keyed by provider id.
    private fun dayTabs(binding: SubscriptionBinding): Map<String, TextView> =
        mapOf(
            "all" to binding.dayPopularProvider,
            "dramalive.fg.v1" to binding.dayLiveShowProvider,
            "" to binding.dayLeagueProvider,
            "ostora.live.v1" to binding.dayKingbaseProvider,
            "albasha.live.v1" to binding.dayAlbashaProvider,
        )

    fun updateDaySelection() {
        // Marks exactly one provider tab, the one whose key equals matchProvider.
        val binding = _b ?: return
        val selectedKey = matchProvider
        dayTabs(binding).forEach { (key, tab) -> tab.isSelected = key == selectedKey }
    }

    fun selectDay(day: String) {
        val changed = matchDay != day
        matchDay = day
        val binding = _b ?: return
        binding.dayPrevious.isSelected = day == "yesterday"
        binding.dayToday.isSelected = day == "today"
        binding.dayTomorrow.isSelected = day == "tomorrow"
        // A new day clears the league filter, the league list and both match lists, and empties
        // the adapter, so rows from the old day never show while the new one loads.
        if (changed) {
            leagueFilter = ""
            leagues = emptyList()
            matches.clear()
            allMatches = emptyList()
            hasMorePages = false
            homeAdapter.submitItems(emptyList<ListItem>())
            updateLeagueFilter()
        }
        // Runs even when the day is unchanged, so tapping the current day reloads it.
        loadMatches(refresh = true)
    }

    private fun selectMatchProvider(providerId: String) {
        // Tapping the selected provider does nothing; a new provider keeps the day and league
        // filter and refreshes.
        if (providerId == matchProvider) return
        matchProvider = providerId
        updateDaySelection()
        loadMatches(refresh = true)
    }

    fun loadMatches(refresh: Boolean) {
        val binding = _b ?: return
        // A page load is skipped while another load runs or when the last page came back short.
        if (loading && !refresh) return
        if (!refresh && !hasMorePages) return

        clearPendingAction(binding.root)
        pendingReload = false
        loading = true
        binding.matchesPagingSpinner.isVisible = !refresh

        if (refresh) {
            requestCount++
            hasMorePages = false
            binding.matchesPagingSpinner.visibility = View.GONE
            // The shimmer is shown only when there are no rows yet; otherwise the old rows stay
            // visible until the new page arrives.
            if (homeAdapter.itemCount == 0) {
                AnchoredOverlays.setAnchorOverlay(4, binding.shimmerOverlay, true)
            }
            binding.empty.isVisible = false
            binding.error.isVisible = false
        }

        // Day, offset, filter and provider are read now, so a later tap cannot change the request
        // already in flight.
        val snapshotRequest = requestCount

        val day = matchDay
        // A page load continues from the number of matches held, e.g. 40 held gives offset 40.
        val offset = if (refresh) 0 else matches.size
        val leagueFilterSnapshot = leagueFilter
        val providerSnapshot = matchProvider

        // Only one load job runs at a time; starting a new one cancels the previous one.
        loadJob?.cancel()

        loadJob =
            viewLifecycleOwner.lifecycleScope.launch {
                val page =
                    withContext(Dispatchers.IO) {
                        ContentPrefetch.fetchMatchesPage(day, offset, leagueFilter = leagueFilterSnapshot, matchProvider = providerSnapshot)
                    }
                // A newer refresh was started meanwhile.
                if (requestCount != snapshotRequest) return@launch
                loading = false
                binding.matchesPagingSpinner.visibility = View.GONE
                if (refresh) {
                    AnchoredOverlays.setAnchorOverlay(4, binding.shimmerOverlay, false)
                    binding.swipe.isRefreshing = false
                    // On refresh the old matches are cleared only when the new page arrives, not
                    // when the request starts.
                    matches.clear()
                }
                // An empty league list in a page keeps the leagues already known.
                if (page.availableLeagues.isNotEmpty()) leagues = page.availableLeagues
                matches.addAll(page.matches)
                allMatches = matches.toList()
                // A page shorter than PAGE_SIZE is taken as the last one, which stops further
                // paging.
                hasMorePages = page.matches.size >= ContentPrefetch.PAGE_SIZE
                rebuildList()
                // A failed call with no match held shows the error state (its retry refreshes) in
                // place of the empty one.
                if (page.failed && matches.isEmpty()) {
                    ViewUtils.setVisible(binding.empty, false)
                    ViewUtils.setVisible(binding.error, true)
                }
            }
    }

    fun updateLeagueFilter() {
        val binding = _b ?: return
        val tabs =
            buildList {
                // The first chip, with an empty key, stands for all leagues, matching the empty
                // leagueFilter.
                add(Chip2("", getString(R.string.home_filter_all)))
                leagues.forEach { league ->
                    val name = league.name.trim()
                    if (name.isNotEmpty()) add(Chip2(league.key, name))
                }
            }
        // With no named league beyond "All" the chip rail is hidden.
        if (tabs.size <= 1) {
            binding.matchLeagueRail.visibility = View.GONE
            return
        }
        binding.matchLeagueRail.visibility = View.VISIBLE
        // Selects the chip whose key equals leagueFilter, or the first chip when the filter
        // matches none.
        matchAdapter.updateChips(tabs.indexOfFirst { it.chipKey == leagueFilter }.takeIf { it >= 0 } ?: 0, tabs)
    }

    private fun updateChip(key: String) {
        // A new league filter keeps the day and provider and reloads from offset zero through the
        // server.
        leagueFilter = key
        updateLeagueFilter()
        loadMatches(refresh = true)
    }

    fun rebuildList() {
        val b = _b ?: return
        AnchoredOverlays.setAnchorOverlay(4, b.shimmerOverlay, false)
        b.error.visibility = View.GONE
        updateLeagueFilter()

        val rows = ArrayList<ListItem>()
        val liveIds = HashSet<String>()
        // A match counts as live when it is live and not finished; its id goes into liveIds so it is not
        // listed again below.
        val liveMatches = allMatches.filter { it.live && !it.finished }
        if (liveMatches.isNotEmpty()) {
            // Live matches get their own section on top.
            rows.add(
                ListHeader(
                    title = getString(R.string.match_section_live_now),
                    extra = getString(R.string.match_section_live_now_count, liveMatches.size),
                    live = true,
                ),
            )
            liveMatches.forEach {
                liveIds.add(it.id)
                rows.add(MatchItem(it))
            }
        }
        val unknownCompetition = getString(R.string.match_competition_unknown)

        // Position of each league name in the league list, used to order the sections.
        val leagueOrder = LinkedHashMap<String, Int>()
        leagues.forEachIndexed { index, league ->
            val name = league.name.trim()
            if (name.isNotEmpty() && !leagueOrder.containsKey(name)) {
                leagueOrder[name] = index
            }
        }
        val groups = ArrayList<MatchGroup>()
        // Two passes put unfinished groups before finished ones, grouped by trimmed competition
        // name, with blank names under one unknown-competition label.
        for (finished in listOf(false, true)) {
            val byCompetition = LinkedHashMap<String, MutableList<Match>>()
            for (match in matches) {
                if (match.id !in liveIds && match.finished == finished) {
                    var competition = match.competition.trim()
                    if (competition.isBlank()) {
                        competition = unknownCompetition
                    }
                    byCompetition.getOrPut(competition) { ArrayList() }.add(match)
                }
            }
            // Sections follow the first position of their name in leagues; names not in the list
            // sort last and, since the sort is stable, keep the order they first appeared in. E.g.
            // leagues [A, B] and matches in competitions C, B, A give A, B, C.
            byCompetition.entries
                .sortedWith(compareBy { leagueOrder[it.key] ?: Int.MAX_VALUE })
                .forEach { (competition, competitionMatches) ->
                    groups.add(MatchGroup(competition, competitionMatches.toList(), finished))
                }
        }
        for (group in groups) {
            val competition = group.competition
            // Collapsed state is keyed by competition name, so it applies to that competition's
            // unfinished and finished sections alike.
            val collapsed = competition in collapsedLeagues
            val title = if (group.finished) "$competition · ${getString(R.string.match_section_finished)}" else competition
            val competitionMatches = group.matches
            // Use the first non-blank league logo in the section.
            val sectionLeagueLogo = competitionMatches.firstOrNull { it.leagueLogo.isNotBlank() }?.leagueLogo ?: ""
            // The count shows all the section's matches, even when the section is collapsed and
            // none of them are shown.
            val leagueDesc = getString(R.string.match_section_league_count, competitionMatches.size)
            rows.add(
                ListHeader(
                    title = title,
                    logo = sectionLeagueLogo,
                    extra = leagueDesc,
                    group = competition,
                    collapsed = collapsed,
                ),
            )
            if (!collapsed) competitionMatches.forEach { rows.add(MatchItem(it)) }
        }
        // The old rows are copied before the adapter list changes, so the diff compares the two
        // lists.
        homeAdapter.submitItems(rows)
        // The rail and the empty view switch on whether any rows were built, and any error view is
        // hidden.
        ViewUtils.setVisible(b.rail, rows.isNotEmpty())
        ViewUtils.setVisible(b.empty, rows.isEmpty())
        ViewUtils.setVisible(b.error, false)
        (activity as? MainActivity)?.setLiveMatchCount(liveMatches.size)
    }
}
