/*
 * Builds and drives a catalog filter sheet. It keeps a working FilterState, draws it into the
 * DialogBinding views, and rewrites it when the user taps. Every change follows one path: a
 * handler replaces `filters` with a copy, then calls bindFilters, which restyles the toggles,
 * rebuilds the sort and rating chip groups, relabels the genre, country and year buttons, and
 * refreshes the badge and the removable-chip row. Facets for labels and choice lists arrive
 * asynchronously through search. requestId acts as a generation counter so that stale facet
 * callbacks and selection-dialog results are dropped. dismiss bumps that counter too and latches
 * `dismissed`, so nothing applies after the panel closes.
 */
package ui.filter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.artwork.ViewUtils
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.CatalogFacets
import app.comments.FilterPopup
import app.databinding.DialogBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ui2.clearPendingAction

/**
 * Owns one filter session. The property initializers call requireContext and inflate the binding,
 * so the panel must be built while the fragment is attached, or requireContext throws.
 */
class FilterPanel(
    val fragment: FilterFragment,
    val mediaType: String,
    initial: FilterState,
    val listener: CatalogCallback,
) {
    val context: Context = fragment.requireContext()
    @JvmField
    val binding = DialogBinding.inflate(fragment.layoutInflater)
    /**
     * The popup gets this panel. showSelectionDialog opens nothing unless this popup is showing.
     */
    @JvmField
    val popup = FilterPopup(this, context)

    var dialog: FilterDialog? = null
    /**
     * The working copy of the filters. Handlers always replace it through copy() and then rebind,
     * and never patch views directly.
     */
    @JvmField
    var filters = initial
    /**
     * The advanced section starts open when the initial state already uses a rating threshold or a
     * runtime bucket, for example gt 7.0f or runtime "short".
     */
    var expanded = initial.rating > 0.0f || initial.duration != "any"
    /**
     * Stays null until the first facet load lands. Until then the genre, country and year choice
     * lists are empty and chips show raw ids.
     */
    var catalogFacets: CatalogFacets? = null
    var pendingJob: Job? = null
    @JvmField
    var updating = false
    /**
     * search and dismiss increment this counter. Async callbacks capture the value they started
     * with and act only while it still matches.
     */
    var requestId = 0L
    /**
     * A one-way latch. Once it is true, dismiss returns early, selection dialogs no longer open,
     * and facet callbacks are ignored.
     */
    var dismissed = false
    var popupOwner: LifecycleOwner? = null
    /**
     * Hides the keyboard on pause and tears the panel down on destroy. dismiss detaches it from
     * popupOwner.
     */
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> hideKeyboard()
            Lifecycle.Event.ON_DESTROY -> dismiss()
            else -> Unit
        }
    }

    /**
     * Can be called more than once. The latch and the requestId bump come first, so an in-flight
     * facet load or an open dialog's callback sees a stale handle even if it runs during teardown.
     */
    fun dismiss() {
        if (dismissed) return
        dismissed = true
        requestId += 1L
        pendingJob?.cancel()
        pendingJob = null
        dialog?.dismiss()
        dialog = null
        popupOwner?.lifecycle?.removeObserver(observer)
        popupOwner = null
        clearPendingAction(binding.root)
        hideKeyboard()
    }

    /**
     * Redraws the whole panel from `filters`. Every listener it installs ends by calling it again,
     * so each change triggers a full rebuild rather than a partial patch.
     */
    fun bindFilters() {
        updating = true
        val type = currentType()
        styleToggle(binding.typeAny, type == "any")
        styleToggle(binding.typeMovie, type == "movie")
        styleToggle(binding.typeSerie, type == "serie")
        // populateChips clears the group before adding chips, so each rebind replaces the old
        // chips and their listeners. A sort id that is not among the options leaves no chip
        // checked.
        populateChips(
            chipGroup = binding.sortGroup,
            options = sortOptions(),
            selected = setOf(filters.order),
        ) {
            filters = filters.copy(order = it.id)
            bindFilters()
        }
        // Genres split by isMain. Main genres feed a single-choice button and the rest feed a
        // multi-choice button, yet both share the one filters.genres set, matched by id string.
        val genres = catalogFacets?.genres.orEmpty()
        val mainGenres = genres.filter { it.isMain }
        val extraGenres = genres.filter { !it.isMain }
        // Only the first matching main genre, in the set's iteration order, counts as the selected
        // main genre.
        val selectedMainGenre = filters.genres.firstOrNull { value -> mainGenres.any { it.id.toString() == value } }
        val selectedExtraGenres = filters.genres
            .filter { value -> extraGenres.any { it.id.toString() == value } }
            .toSet()
        binding.genreButton.text = mainGenres.firstOrNull { it.id.toString() == selectedMainGenre }?.displayTitle
            ?: resolveString(R.string.promo_all_genres)
        binding.genreButton.isSelected = selectedMainGenre != null
        // With no extras the label is the mixed-genres title. With one extra it is that genre's
        // title, falling back to the same title for an unknown id. With three extras it formats
        // filter_selected with 3.
        binding.genreExtraButton.text = when {
            selectedExtraGenres.isEmpty() -> resolveString(R.string.filter_mixed_genres)
            selectedExtraGenres.size == 1 -> extraGenres
                .firstOrNull { it.id.toString() == selectedExtraGenres.first() }
                ?.displayTitle ?: resolveString(R.string.filter_mixed_genres)
            else -> context.getString(R.string.filter_selected, selectedExtraGenres.size)
        }
        binding.genreExtraButton.isSelected = selectedExtraGenres.isNotEmpty()
        // The click handler captures the lists from this bind pass, which stay current because
        // every change rebinds. Applying main "7" over {"5","40"}, where "40" is an extra, yields
        // {"7","40"}, and a null choice keeps only the extras.
        binding.genreButton.setOnClickListener {
            showSelectionDialog(
                title = resolveString(R.string.promo_all_genres),
                choices = mainGenres.mapTo(ArrayList()) { Choice(it.id.toString(), it.displayTitle) },
                initialSelected = setOfNotNull(selectedMainGenre),
                multiple = false,
                onApply = { choice ->
                    val nextMain = setOfNotNull(choice?.id) + selectedExtraGenres
                    filters = filters.copy(genres = nextMain)
                    bindFilters()
                },
            )
        }
        // Opens multi-select, seeded with the current extras. Its apply callback only rebinds the
        // panel from `filters`.
        binding.genreExtraButton.setOnClickListener {
            showSelectionDialog(
                title = resolveString(R.string.filter_mixed_genres),
                choices = extraGenres.mapTo(ArrayList()) { Choice(it.id.toString(), it.displayTitle) },
                initialSelected = selectedExtraGenres,
                multiple = true,
                onApply = { choice ->
                    filters = if (choice == null) filters.copy(genres = filters.genres - selectedExtraGenres)
                    else filters.copy(genres = filters.genres + choice.id)
                    bindFilters()
                },
            )
        }
        // Country and year are sets, but the panel treats them as single-valued. It shows the
        // first element, and applying a choice replaces the whole set, or empties it when the
        // choice is null.
        val selectedCountry = filters.countries.firstOrNull()
        binding.countryButton.text = selectedCountry?.let(::countryLabel) ?: resolveString(R.string.filter_any_country)
        binding.countryButton.isSelected = selectedCountry != null
        binding.countryButton.setOnClickListener {
            showSelectionDialog(
                title = resolveString(R.string.filter_country),
                choices = catalogFacets?.countries.orEmpty().mapTo(ArrayList()) {
                    // Country ids are strings used as they are, unlike genre ids, which are
                    // compared through toString.
                    Choice(it.id, it.displayTitle)
                },
                initialSelected = setOfNotNull(selectedCountry),
                multiple = false,
                onApply = { choice ->
                    filters = filters.copy(countries = setOfNotNull(choice?.id))
                    bindFilters()
                },
            )
        }
        val selectedYear = filters.years.firstOrNull()
        binding.yearButton.text = selectedYear ?: resolveString(R.string.filter_any_year)
        binding.yearButton.isSelected = selectedYear != null
        binding.yearButton.setOnClickListener {
            showSelectionDialog(
                title = resolveString(R.string.filter_year),
                choices = catalogFacets?.years.orEmpty().mapTo(ArrayList()) { Choice(it.toString(), it.toString()) },
                initialSelected = setOfNotNull(selectedYear),
                multiple = false,
                onApply = { choice ->
                    filters = filters.copy(years = setOfNotNull(choice?.id))
                    bindFilters()
                },
            )
        }
        // Maps gt onto the chip ids. 7.0f becomes "7.0" and then "7", 7.5f stays "7.5", and
        // anything at or below zero becomes "0". A threshold such as 6.5 matches no chip, so none
        // is checked.
        val normalizedRating = if (filters.rating <= 0.0f) "0" else filters.rating.toString().removeSuffix(".0")
        // Tapping a chip parses its id back to a float. "0" gives 0.0f, which the badge and the
        // chip row treat as no rating filter.
        populateChips(
            chipGroup = binding.ratingGroup,
            options = listOf(
                Choice("0", resolveString(R.string.filter_rating_all)),
                Choice("5", resolveString(R.string.filter_rating_5)),
                Choice("6", resolveString(R.string.filter_rating_6)),
                Choice("7", resolveString(R.string.filter_rating_7)),
                Choice("7.5", resolveString(R.string.filter_rating_75)),
                Choice("8", resolveString(R.string.filter_rating_8)),
                Choice("9", resolveString(R.string.filter_rating_9)),
            ),
            selected = setOf(normalizedRating),
        ) { choice ->
            filters = filters.copy(rating = choice.id.toFloatOrNull() ?: 0.0f)
            bindFilters()
        }
        styleToggle(binding.durationAny, filters.duration == "any")
        styleToggle(binding.durationShort, filters.duration == "short")
        styleToggle(binding.durationMid, filters.duration == "mid")
        styleToggle(binding.durationLong, filters.duration == "long")
        val dur = filters.duration
        // INVISIBLE rather than GONE keeps the slider's space reserved, so the layout does not
        // jump when a duration appears.
        binding.durationSlider.visibility = if (dur != "any") View.VISIBLE else View.INVISIBLE
        updateFilterBadge()
        rebuildChips()
        updateRatingLabel()
        updating = false
    }

    fun resolveString(resId: Int): String = context.getString(resId)

    /**
     * For anime the type lives in category, and "all" is shown as "any". For example, category
     * "movie" yields "movie" and "all" yields "any". Other media read filters.work.
     */
    fun currentType(): String =
        if (mediaType == "anime") filters.type.takeUnless { it == "all" } ?: "any" else filters.work

    /**
     * For non-anime media this is always "all", so the category checks in the callbacks never
     * reject a result.
     */
    fun animeCategory(): String =
        if (mediaType == "anime") filters.type else "all"

    fun showSelectionDialog(
        title: String,
        choices: ArrayList<Choice>,
        initialSelected: Set<String>,
        multiple: Boolean,
        onApply: (Choice?) -> Unit,
    ) {
        // Only one selection dialog exists at a time. Opening a new one closes the previous one.
        if (dismissed || !popup.isShowing) return
        dialog?.dismiss()
        // The dialog result applies only if no search or dismiss has run since it opened and the
        // anime category has not changed.
        val handle = requestId
        val category = animeCategory()
        val items = choices
        // Results arriving after a newer request or a category switch are ignored
        val d = FilterDialog(context, fragment, title, items, initialSelected, multiple, ChoiceCallback(this, handle, category) { ids ->
            if (multiple) {
                onApply(null)
                items.filter { it.id in ids }.forEach(onApply)
            } else {
                onApply(items.firstOrNull { it.id in ids })
            }
        })
        d.show()
        dialog = d
    }

    fun styleToggle(button: TextView, selected: Boolean) {
        button.isSelected = selected
        button.setBackgroundResource(if (selected) R.drawable.bg_filter_toggle_selected else R.drawable.bg_filter_toggle)
        button.setTextColor(ContextCompat.getColor(context, if (selected) R.color.textColorPrimary else R.color.textColorSecondary))
        button.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * The list order sets the chip order. "created" is the default, which the badge and chip row
     * treat as no sort filter.
     */
    fun sortOptions(): List<Choice> = listOf(
        Choice("created", resolveString(R.string.promo_created)),
        Choice("views", resolveString(R.string.filter_popular)),
        Choice("imdb", resolveString(R.string.sort_imdb)),
        Choice("user_rating", resolveString(R.string.sort_user_rating)),
        Choice("title", resolveString(R.string.sort_alphabetical)),
    )

    /**
     * Counts active dimensions, not values, so genres {a,b,c} adds one. For example, type "movie",
     * sort "views" and gt 7 give a badge count of 3.
     */
    fun updateFilterBadge() {
        var n = 0
        if (currentType() != "any") n++
        if (filters.order != "created") n++
        if (filters.genres.isNotEmpty()) n++
        if (filters.countries.isNotEmpty()) n++
        if (filters.years.isNotEmpty()) n++
        if (filters.rating > 0f) n++
        if (filters.duration != "any") n++
        if (filters.query.isNotBlank()) n++
        binding.filterBadge.text = if (n == 0) resolveString(R.string.filters) else context.getString(R.string.filters_count, n)
        binding.filterBadge.setBackgroundResource(if (n == 0) R.drawable.bg_filter_badge else R.drawable.bg_filter_toggle_selected)
        binding.filterBadge.setTextColor(ContextCompat.getColor(context, if (n == 0) R.color.textColorSecondary else R.color.textColorPrimary))
    }

    /**
     * Adds one chip per value for the set-based filters and one chip per other active dimension.
     * Each close action resets its part to the default and rebinds, and the type chip resets
     * through setType.
     */
    fun rebuildChips() {
        binding.chipGroup.removeAllViews()
        // A genre label falls back to the raw id when facets are missing or the id is unknown.
        filters.genres.forEach { value ->
            val name = catalogFacets?.genres?.firstOrNull { it.id.toString() == value }?.displayTitle ?: value
            addRemovableChip(name) {
                filters = filters.copy(genres = filters.genres - value)
                bindFilters()
            }
        }
        filters.countries.forEach { value ->
            val name = countryLabel(value)
            addRemovableChip(name) {
                filters = filters.copy(countries = filters.countries - value)
                bindFilters()
            }
        }
        filters.years.forEach { value ->
            addRemovableChip(value) {
                filters = filters.copy(years = filters.years - value)
                bindFilters()
            }
        }
        // Any current type other than "movie" gets the series label, including other anime
        // categories.
        if (currentType() != "any") {
            addRemovableChip(resolveString(if (currentType() == "movie") R.string.filter_movies else R.string.filter_series)) {
                setType("any")
            }
        }
        if (filters.order != "created") {
            // An unknown sort id is shown as its raw string.
            val sortLabel = sortOptions().firstOrNull { it.id == filters.order }?.label ?: filters.order
            addRemovableChip(sortLabel) {
                filters = filters.copy(order = "created")
                bindFilters()
            }
        }
        if (filters.rating > 0f) {
            // Uses the same trimming as the rating chips, so 8.0f shows as "8+" after the rating
            // label.
            val g = filters.rating.toString().removeSuffix(".0")
            addRemovableChip("${resolveString(R.string.filter_rating)} $g+") {
                filters = filters.copy(rating = 0.0f)
                bindFilters()
            }
        }
        if (filters.duration != "any") {
            // Any runtime other than "short" or "mid" gets the long label.
            addRemovableChip(resolveString(
                when (filters.duration) {
                    "short" -> R.string.duration_short
                    "mid" -> R.string.duration_mid
                    else -> R.string.duration_long
                }
            )) {
                filters = filters.copy(duration = "any")
                bindFilters()
            }
        }
        if (filters.query.isNotBlank()) {
            addRemovableChip(filters.query.trim()) {
                filters = filters.copy(query = "")
                bindFilters()
            }
        }
        // The label and the group are hidden or shown together, based on whether any chip was
        // added.
        binding.chipsLabel.visibility = if (binding.chipGroup.childCount == 0) View.GONE else View.VISIBLE
        binding.chipGroup.visibility = binding.chipsLabel.visibility
    }

    fun addRemovableChip(label: String, onClose: () -> Unit) {
        val chip = Chip(context, null).apply {
            text = label
            textSize = 13f
            isCloseIconVisible = true
            closeIconContentDescription = context.getString(R.string.remove_chip, label)
            // A 48dp minimum height together with the minimum touch target keeps the close icon
            // easy to tap.
            chipMinHeight = ViewUtils.dpToPx(context, 48f).toFloat()
            setEnsureMinTouchTargetSize(true)
            setMaxWidthForLayout()
            chipBackgroundColor = ContextCompat.getColorStateList(context, R.color.color_toggle_bg)
            setTextColor(ContextCompat.getColor(this@FilterPanel.context, R.color.color_chip_text))
            setOnCloseIconClickListener { onClose.invoke() }
        }
        binding.chipGroup.addView(chip)
    }

    /**
     * An unknown id returns the id itself. The code is trimmed and upper-cased. A flag is prefixed
     * only for exactly two letters A–Z. A two-character code with other characters returns the
     * bare title, and any other length also gets no flag.
     */
    fun countryLabel(value: String): String {
        val country = catalogFacets?.countries.orEmpty().firstOrNull { it.id == value } ?: return value
        val code = (country.code ?: "").trim().uppercase()
        var flag = ""
        if (code.length == 2) {
            if (!code.all { ch -> ch in 'A'..'Z' }) {
                return country.displayTitle
            }
            // Each letter maps to its regional indicator symbol, giving a flag emoji
            val builder = StringBuilder()
            for (ch in code) {
                builder.appendCodePoint(ch.code + 127397)
            }
            flag = builder.toString()
        }
        return if (flag.isEmpty()) country.displayTitle else "$flag ${country.displayTitle}"
    }

    fun updateRatingLabel() {
        binding.ratingExtra.visibility = if (expanded) View.VISIBLE else View.GONE
        binding.ratingToggle.isSelected = expanded
        // Formats the toggle text with the advanced label and a minus sign when expanded, or a
        // plus sign when collapsed.
        binding.ratingToggle.text = binding.root.context.getString(R.string.filter_rating_toggle, resolveString(R.string.filter_advanced), if (expanded) "−" else "+")
    }

    /**
     * Stores the value in runtime and rebinds.
     */
    fun setQuery(value: String) {
        filters = filters.copy(duration = value)
        bindFilters()
    }

    /**
     * For anime, "any" is stored as category "all". Any other value is stored as the category as
     * it is.
     */
    fun setType(value: String) {
        val previousCategory = animeCategory()
        filters = if (mediaType == "anime") {
            filters.copy(type = if (value == "any") "all" else value)
        } else {
            filters.copy(work = value)
        }
        bindFilters()
        // A new anime category needs fresh facets
        if (mediaType == "anime" && animeCategory() != previousCategory) {
            // The panel redraws first, and then the facet reload runs. The reload's bumped
            // requestId also invalidates any dialog that is still open.
            search(false)
        }
    }

    fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    /**
     * The order matters: the counter bump, the job cancel and the dialog close all happen before
     * the loading state shows, so no older result can land on the new view state.
     */
    fun search(resetShowcase: Boolean) {
        val currentCategory = animeCategory()
        requestId += 1L
        val handle = requestId
        pendingJob?.cancel()
        dialog?.dismiss()
        dialog = null
        binding.loadingText.setText(R.string.loading)
        binding.loadingText.visibility = View.VISIBLE
        binding.filtersContent.visibility = View.GONE
        // The job runs in the fragment view's lifecycle scope, so it is cancelled when that view
        // is destroyed.
        pendingJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
            // A result is dropped if the panel was dismissed, a newer search started, or the anime
            // category changed while it was loading.
            loadFacets(this@FilterPanel, currentCategory, resetShowcase, handle)
        }
    }

    fun populateChips(
        chipGroup: ChipGroup,
        options: List<Choice>,
        selected: Set<String>,
        onToggle: (Choice) -> Unit,
    ) {
        chipGroup.removeAllViews()
        // Allows at most one checked chip, and allows none. A group where nothing matches simply
        // shows no selection.
        chipGroup.isSingleSelection = true
        chipGroup.isSelectionRequired = false
        options.forEach { option ->
            val chip = Chip(context, null).apply {
                id = View.generateViewId()
                isCheckable = true
                isCheckedIconVisible = true
                checkedIcon = context.getDrawable(R.drawable.ic_check_circle)
                checkedIconTint = ContextCompat.getColorStateList(context, R.color.color_toggle_text)
                chipIconSize = ViewUtils.dpToPx(context, 15f).toFloat()
                setEnsureMinTouchTargetSize(true)
                text = option.label
                textSize = 14f
                setMaxWidthForLayout()
                chipStrokeWidth = ViewUtils.dpToPx(context, 1f).toFloat()
                chipCornerRadius = ViewUtils.dpToPx(context, 12f).toFloat()
                chipMinHeight = ViewUtils.dpToPx(context, 48f).toFloat()
                chipBackgroundColor = ContextCompat.getColorStateList(context, R.color.color_toggle_bg)
                chipStrokeColor = ContextCompat.getColorStateList(context, R.color.color_toggle_stroke)
                setTextColor(ContextCompat.getColorStateList(context, R.color.color_toggle_text))
                typeface = Typeface.DEFAULT_BOLD
            }
            chipGroup.addView(chip)
            // The checked state is set before the listener is attached, so restoring the selection
            // does not fire onToggle. Later, only checking a chip notifies, so unchecking the
            // active chip leaves `filters` unchanged.
            chip.isChecked = option.id in selected
            chip.setOnCheckedChangeListener { _, isChecked -> if (isChecked) onToggle(option) }
        }
    }

    /**
     * The maximum width is the screen width minus 32dp, floored at 180dp. For example, on a 1080px
     * screen at density 3, 1080 − 96 = 984px, which beats the 540px floor.
     */
    private fun Chip.setMaxWidthForLayout() {
        val margin = ViewUtils.dpToPx(context, 32f)
        val minimumWidth = ViewUtils.dpToPx(context, 180f)
        val availableWidth = context.resources.displayMetrics.widthPixels - margin
        maxWidth = availableWidth.coerceAtLeast(minimumWidth)
    }
}
