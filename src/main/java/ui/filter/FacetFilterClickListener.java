/*
 * Builds the option list for a single-choice facet dialog and shows it through
 * FilterPanel.showSelectionDialog. Kind 0 reads the years from the panel's catalogFacets and any
 * other kind reads the countries; each path falls back to s7.r_2.H when no facets are loaded. An
 * "all" choice comes before the facet choices, and the captured selection, or "all" when none is
 * captured, is passed as the only checked id. The pick comes back through a FilterSelectionHandler
 * built with kind 3 for years and kind 2 for countries.
 */
package ui.filter;

import android.view.View;

import com.garvenix.orgs.R;
import com.garvenix.orgs.data.model.CatalogFacets;
import com.garvenix.orgs.data.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Opens the single-choice year (kind 0) or country picker, with an "all" option first,
 * and applies the choice through a {@link FilterSelectionHandler}.
 */
public final class FacetFilterClickListener implements View.OnClickListener {
    public final int kind;
    public final FilterPanel panel;
    /**
     * Id of the currently chosen facet value, or null when nothing is chosen; null makes the
     * dialog pre-check the "all" choice.
     */
    public final String selected;

    public FacetFilterClickListener(FilterPanel panel, String selected, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.selected = selected;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: {
                FilterPanel filterPanel = this.panel;
                CatalogFacets catalogFacets = filterPanel.catalogFacets;
                Iterable yearSet = catalogFacets != null ? catalogFacets.getYears() : null;
                if (yearSet == null) {
                    yearSet = s7.r_2.H;
                }
                String string = filterPanel.resolveString(R.string.filter_year);
                // This is the default checked id, which is replaced below when a selection was
                // captured. For example, selected "2019" checks the "2019" chip, while null leaves
                // "all" checked.
                String chipString = "all";
                List listOf = d8.l_2.D(new Choice("all", filterPanel.resolveString(R.string.filter_all)));
                ArrayList yearChoices = new ArrayList<>(s7.l_2.r0(yearSet, 10));
                for (Number number : (Iterable<Number>) yearSet) {
                    int year = number.intValue();
                    // Year choices use the number's decimal text as both id and label, so 2021
                    // becomes Choice("2021", "2021").
                    yearChoices.add(new Choice(String.valueOf(year), String.valueOf(year)));
                }
                ArrayList options = s7.j_2.P0(listOf, yearChoices);
                String currentSlug = this.selected;
                if (currentSlug != null) {
                    chipString = currentSlug;
                }
                Set singleton = s7.A_2.q(chipString);
                // false opens the dialog in single-choice mode, while the genre picker passes true
                // for its multiple-choice dialog.
                filterPanel.showSelectionDialog(string, options, singleton, false, new FilterSelectionHandler(filterPanel, 3));
                return;
            }
            default: {
                FilterPanel filterPanel = this.panel;
                CatalogFacets catalogFacets = filterPanel.catalogFacets;
                Iterable countries = catalogFacets != null ? catalogFacets.getCountries() : null;
                if (countries == null) {
                    countries = s7.r_2.H;
                }
                String string = filterPanel.resolveString(R.string.filter_country);
                String chipString = "all";
                List listOf = d8.l_2.D(new Choice("all", filterPanel.resolveString(R.string.filter_all)));
                ArrayList countryChoices = new ArrayList<>(s7.l_2.r0(countries, 10));
                for (Country country : (Iterable<Country>) countries) {
                    // Country choices keep the raw country id as their id and use the panel's name
                    // for that id as the label.
                    countryChoices.add(new Choice(country.getId(), filterPanel.countryName(country.getId())));
                }
                ArrayList options = s7.j_2.P0(listOf, countryChoices);
                String currentSlug = this.selected;
                if (currentSlug != null) {
                    chipString = currentSlug;
                }
                Set singleton = s7.A_2.q(chipString);
                filterPanel.showSelectionDialog(string, options, singleton, false, new FilterSelectionHandler(filterPanel, 2));
                return;
            }
        }
    }
}
