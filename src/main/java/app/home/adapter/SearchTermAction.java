/*
 * Adapts a search term to the Action interface: invoke calls runSearch on the stored
 * SearchActivity with the stored term and returns j_2.a.
 */
package app.home.adapter;

import action.Action;

import kotlin.Unit;

import com.garvenix.orgs.ui.search.SearchActivity;

/**
 * Action that runs a search for [term] in the given SearchActivity.
 */
public final class SearchTermAction implements Action {
    public final int kind;
    public final SearchActivity activity;
    public final String term;

    public SearchTermAction(SearchActivity activity, String term, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.term = term;
    }

    @Override
    public final Object invoke() {
        Unit result = Unit.INSTANCE;
        String term = this.term;
        SearchActivity activity = this.activity;
        // All three branches make the same call, so kind never changes what invoke does; for
        // example, kinds 0, 1 and 7 all run runSearch(term).
        switch (kind) {
            case 0:
                activity.search(term, false);
                return result;
            case 1:
                activity.search(term, false);
                return result;
            default:
                activity.search(term, false);
                return result;
        }
    }
}
