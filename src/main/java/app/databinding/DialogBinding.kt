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
import androidx.core.view.ViewCompat
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.garvenix.orgs.R
import com.google.android.material.chip.ChipGroup

class DialogBinding(val root: LinearLayout) {
    val closeButton: ImageButton = ViewCompat.requireViewById(root, R.id.fp_close)
    val titleText: TextView = ViewCompat.requireViewById(root, R.id.fp_title)
    val filterBadge: TextView = ViewCompat.requireViewById(root, R.id.fp_badge)
    val resetButton: TextView = ViewCompat.requireViewById(root, R.id.fp_reset)
    val searchInput: EditText = ViewCompat.requireViewById(root, R.id.fp_search)
    val clearButton: ImageButton = ViewCompat.requireViewById(root, R.id.fp_clear)
    val loadingText: TextView = ViewCompat.requireViewById(root, R.id.fp_loading)
    val errorText: TextView = ViewCompat.requireViewById(root, R.id.fp_error)
    val retryButton: TextView = ViewCompat.requireViewById(root, R.id.fp_retry)
    val filtersContent: LinearLayout = ViewCompat.requireViewById(root, R.id.fp_content)
    val chipsLabel: TextView = ViewCompat.requireViewById(root, R.id.fp_chips_label)
    val chipGroup: ChipGroup = ViewCompat.requireViewById(root, R.id.fp_chips)
    val typeAny: TextView = ViewCompat.requireViewById(root, R.id.fp_type_any)
    val typeMovie: TextView = ViewCompat.requireViewById(root, R.id.fp_type_movie)
    val typeSerie: TextView = ViewCompat.requireViewById(root, R.id.fp_type_serie)
    /** The scroller around sortGroup (the top chips). */
    val topChips: HorizontalScrollView = ViewCompat.requireViewById(root, R.id.fp_sort_scroll)
    val sortGroup: ChipGroup = ViewCompat.requireViewById(root, R.id.fp_sort)
    val genreButton: TextView = ViewCompat.requireViewById(root, R.id.fp_genre)
    val genreExtraButton: TextView = ViewCompat.requireViewById(root, R.id.fp_genre_extra)
    val countryButton: TextView = ViewCompat.requireViewById(root, R.id.fp_country)
    val yearButton: TextView = ViewCompat.requireViewById(root, R.id.fp_year)
    val ratingToggle: TextView = ViewCompat.requireViewById(root, R.id.fp_rating_toggle)
    val ratingExtra: LinearLayout = ViewCompat.requireViewById(root, R.id.fp_rating_extra)
    /** The scroller around ratingGroup (the bottom chips). */
    val bottomChips: HorizontalScrollView = ViewCompat.requireViewById(root, R.id.fp_rating_scroll)
    val ratingGroup: ChipGroup = ViewCompat.requireViewById(root, R.id.fp_rating)
    val durationAny: TextView = ViewCompat.requireViewById(root, R.id.fp_duration_any)
    val durationShort: TextView = ViewCompat.requireViewById(root, R.id.fp_duration_short)
    val durationMid: TextView = ViewCompat.requireViewById(root, R.id.fp_duration_mid)
    val durationLong: TextView = ViewCompat.requireViewById(root, R.id.fp_duration_long)
    val durationSlider: View = ViewCompat.requireViewById(root, R.id.fp_duration_slider)
    val applyButton: TextView = ViewCompat.requireViewById(root, R.id.fp_apply)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogBinding =
            DialogBinding(inflater.inflate(R.layout.dialog_filter_panel, null, false) as LinearLayout)
    }
}
