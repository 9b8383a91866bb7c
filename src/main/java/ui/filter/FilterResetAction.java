/*
 * Applies one change to a FilterPanel when invoked and then returns the shared unit value. Field
 * edits go through FilterState.copy$default, which builds a new state, and the result is assigned
 * back to filterPanel.filters.
 */
package ui.filter;

/**
 * Runs one filter-panel action picked by {@code kind}: re-run the search, reset the type,
 * or set or clear a single field of the filter state (clearing the search box too for kind 5).
 */
public final class FilterResetAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final FilterPanel panel;

    public FilterResetAction(FilterPanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final kotlin.Unit invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        FilterPanel filterPanel = this.panel;
        switch (this.kind) {
            case 0:
                filterPanel.search(true);
                return unit;
            case 1:
                filterPanel.setType("any");
                return unit;
            case 2:
                // The last argument is the Kotlin copy$default mask over the nine value arguments,
                // where a set bit keeps the current field. 503 is 511 with the bit for the fourth
                // argument cleared, so only that field becomes "created".
                filterPanel.filters = filterPanel.filters.copy(filterPanel.filters.getCountries(), filterPanel.filters.getGenres(), filterPanel.filters.getYears(), "created", filterPanel.filters.getType(), filterPanel.filters.getWork(), filterPanel.filters.getRating(), filterPanel.filters.getDuration(), filterPanel.filters.getQuery());
                return unit;
            case 3:
                // 447 clears only the bit for the seventh argument, so only that field is set to
                // 0.0f.
                filterPanel.filters = filterPanel.filters.copy(filterPanel.filters.getCountries(), filterPanel.filters.getGenres(), filterPanel.filters.getYears(), filterPanel.filters.getOrder(), filterPanel.filters.getType(), filterPanel.filters.getWork(), 0.0f, filterPanel.filters.getDuration(), filterPanel.filters.getQuery());
                return unit;
            case 4:
                // 383 clears only the bit for the eighth argument, so only that field becomes
                // "any".
                filterPanel.filters = filterPanel.filters.copy(filterPanel.filters.getCountries(), filterPanel.filters.getGenres(), filterPanel.filters.getYears(), filterPanel.filters.getOrder(), filterPanel.filters.getType(), filterPanel.filters.getWork(), filterPanel.filters.getRating(), "any", filterPanel.filters.getQuery());
                return unit;
            case 5:
                // 255 applies only the ninth argument and empties that field; the search box is
                // cleared below so the input matches the new state.
                filterPanel.filters = filterPanel.filters.copy(filterPanel.filters.getCountries(), filterPanel.filters.getGenres(), filterPanel.filters.getYears(), filterPanel.filters.getOrder(), filterPanel.filters.getType(), filterPanel.filters.getWork(), filterPanel.filters.getRating(), filterPanel.filters.getDuration(), "");
                filterPanel.binding.getSearchInput().setText("");
                return unit;
            default:
                filterPanel.search(true);
                return unit;
        }
    }
}
