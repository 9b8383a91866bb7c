/*
 * Replaces filterPanel.filters with a copy in which one value set is replaced by the result of
 * s7.A_2.j on the old set and the captured value. All other fields are kept through the
 * copy$default mask, and the shared unit value is returned.
 */
package ui.filter;

/**
 * Updates one of the filter state's value sets (countries, genres or years, by {@code kind})
 * with the captured value.
 */
public final class FilterUpdateAction implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final FilterPanel panel;
    public final String value;

    public FilterUpdateAction(FilterPanel panel, String value, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        FilterPanel filterPanel = this.panel;
        switch (this.kind) {
            case 0:
                FilterState filterState = filterPanel.filters;
                // Mask 510 clears only the first bit, so only countries is replaced and every
                // other field is copied from the current state.
                filterPanel.filters = FilterState.copy$default(filterState, s7.A_2.j(filterState.countries, this.value), null, null, null, null, null, 0.0f, null, null, 510);
                return unit;
            case 1:
                FilterState filterState2 = filterPanel.filters;
                // Mask 509 clears only the second bit, so only genres is replaced.
                filterPanel.filters = FilterState.copy$default(filterState2, null, s7.A_2.j(filterState2.genres, this.value), null, null, null, null, 0.0f, null, null, 509);
                return unit;
            default:
                FilterState filterState3 = filterPanel.filters;
                // Mask 507 clears only the third bit, so years is replaced; kind 2 and every other
                // unlisted kind end up here.
                filterPanel.filters = FilterState.copy$default(filterState3, null, null, s7.A_2.j(filterState3.years, this.value), null, null, null, 0.0f, null, null, 507);
                return unit;
        }
    }
}
