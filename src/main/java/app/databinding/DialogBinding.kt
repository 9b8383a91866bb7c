/*
 * Views of the catalog filter sheet (layout dialog_filter_panel) that FilterPanel draws its
 * FilterState into: the header (close, title, badge, reset), the search field and its clear button,
 * the loading and error lines with their retry, the removable-chip row, the type and duration
 * toggles, the sort and rating chip groups (each in a horizontal scroller), the genre, country and
 * year buttons, the advanced toggle and section, and the apply button.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.garvenix.orgs.R
import com.google.android.material.chip.ChipGroup

class DialogBinding(val root: LinearLayout) {
    val closeButton: ImageButton = root.requireViewById(R.id.fp_close)
    val titleText: TextView = root.requireViewById(R.id.fp_title)
    val filterBadge: TextView = root.requireViewById(R.id.fp_badge)
    val resetButton: TextView = root.requireViewById(R.id.fp_reset)
    val searchInput: EditText = root.requireViewById(R.id.fp_search)
    val clearButton: ImageButton = root.requireViewById(R.id.fp_clear)
    val loadingText: TextView = root.requireViewById(R.id.fp_loading)
    val errorText: TextView = root.requireViewById(R.id.fp_error)
    val retryButton: TextView = root.requireViewById(R.id.fp_retry)
    val filtersContent: LinearLayout = root.requireViewById(R.id.fp_content)
    val chipsLabel: TextView = root.requireViewById(R.id.fp_chips_label)
    val chipGroup: ChipGroup = root.requireViewById(R.id.fp_chips)
    val typeAny: TextView = root.requireViewById(R.id.fp_type_any)
    val typeMovie: TextView = root.requireViewById(R.id.fp_type_movie)
    val typeSerie: TextView = root.requireViewById(R.id.fp_type_serie)
    /** The scroller around sortGroup (the top chips). */
    val topChips: HorizontalScrollView = root.requireViewById(R.id.fp_sort_scroll)
    val sortGroup: ChipGroup = root.requireViewById(R.id.fp_sort)
    val genreButton: TextView = root.requireViewById(R.id.fp_genre)
    val genreExtraButton: TextView = root.requireViewById(R.id.fp_genre_extra)
    val countryButton: TextView = root.requireViewById(R.id.fp_country)
    val yearButton: TextView = root.requireViewById(R.id.fp_year)
    val ratingToggle: TextView = root.requireViewById(R.id.fp_rating_toggle)
    val ratingExtra: LinearLayout = root.requireViewById(R.id.fp_rating_extra)
    /** The scroller around ratingGroup (the bottom chips). */
    val bottomChips: HorizontalScrollView = root.requireViewById(R.id.fp_rating_scroll)
    val ratingGroup: ChipGroup = root.requireViewById(R.id.fp_rating)
    val durationAny: TextView = root.requireViewById(R.id.fp_duration_any)
    val durationShort: TextView = root.requireViewById(R.id.fp_duration_short)
    val durationMid: TextView = root.requireViewById(R.id.fp_duration_mid)
    val durationLong: TextView = root.requireViewById(R.id.fp_duration_long)
    val durationSlider: View = root.requireViewById(R.id.fp_duration_slider)
    val applyButton: TextView = root.requireViewById(R.id.fp_apply)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogBinding =
            DialogBinding(inflater.inflate(R.layout.dialog_filter_panel, null, false) as LinearLayout)
    }
}
