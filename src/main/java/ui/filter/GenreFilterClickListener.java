/*
 * Shows the genre picker for a FilterPanel from a list of Genre objects. The two constructors
 * differ only in parameter order and set kind 0 or 1, so the overload that is called decides the
 * dialog type. Kind 0 builds a single-choice list headed by an "all" choice, pre-checks the
 * captured slug or "all", and hands the pick to a CallbackDispatcher with kind 5 and the id set.
 * Kind 1 lists only the genres, pre-checks the id set, and uses a CallbackDispatcher with kind 4
 * and the slug.
 */
package ui.filter;

import android.view.View;

import app.download.CallbackDispatcher;

import com.garvenix.orgs.R;
import com.garvenix.orgs.data.model.Genre;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Opens the genre picker: single choice with an "all" option first (kind 0), or multiple
 * choice over the loaded genres, and applies the result through a {@link CallbackDispatcher}.
 */
public final class GenreFilterClickListener implements View.OnClickListener {
    public final int kind;
    public final FilterPanel panel;
    public final ArrayList genres;
    /**
     * Single-choice genre id, or null. Kind 0 uses it for the checked chip, and kind 1 passes it
     * on to its dispatcher.
     */
    public final String selected;
    /**
     * Ids for the multiple-choice picker. Kind 1 pre-checks them, and kind 0 passes them on to its
     * dispatcher.
     */
    public final Set selectedIds;

    public GenreFilterClickListener(FilterPanel panel, ArrayList genres, String selected, Set ids) {
        this.kind = 0;
        this.panel = panel;
        this.genres = genres;
        this.selected = selected;
        this.selectedIds = ids;
    }

    public GenreFilterClickListener(FilterPanel panel, ArrayList genres, Set ids, String selected) {
        this.kind = 1;
        this.panel = panel;
        this.genres = genres;
        this.selectedIds = ids;
        this.selected = selected;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: {
                FilterPanel filterPanel = this.panel;
                String string = filterPanel.resolveString(R.string.filter_genre);
                String chipString = "all";
                List listOf = d8.l_2.D(new Choice("all", filterPanel.resolveString(R.string.filter_all)));
                ArrayList genreList = this.genres;
                ArrayList genreChoices = new ArrayList<>(s7.l_2.r0(genreList, 10));
                for (Genre genre : (ArrayList<Genre>) genreList) {
                    // Genre ids become choice ids as decimal text, so they compare as strings
                    // against the captured slug and the checked set.
                    genreChoices.add(new Choice(String.valueOf(genre.getId()), genre.getDisplayTitle()));
                }
                ArrayList options = s7.j_2.P0(listOf, genreChoices);
                String currentSlug = this.selected;
                if (currentSlug != null) {
                    chipString = currentSlug;
                }
                Set selectedChips = s7.A_2.q(chipString);
                filterPanel.showSelectionDialog(string, options, selectedChips, false, new CallbackDispatcher(filterPanel, 5, this.selectedIds));
                return;
            }
            default: {
                FilterPanel filterPanel2 = this.panel;
                String string2 = filterPanel2.resolveString(R.string.filter_genres);
                ArrayList genreList2 = this.genres;
                ArrayList options2 = new ArrayList<>(s7.l_2.r0(genreList2, 10));
                for (Genre genre : (ArrayList<Genre>) genreList2) {
                    options2.add(new Choice(String.valueOf(genre.getId()), genre.getDisplayTitle()));
                }
                CallbackDispatcher callbackDispatcher = new CallbackDispatcher(filterPanel2, 4, this.selected);
                // true opens the dialog in multiple-choice mode, and no "all" entry is added on
                // this path.
                filterPanel2.showSelectionDialog(string2, options2, this.selectedIds, true, callbackDispatcher);
                return;
            }
        }
    }
}
