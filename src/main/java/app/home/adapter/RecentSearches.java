/*
 * HomeItem carrying a list of search terms, whose equals and hashCode come from the list, so two
 * instances holding equal term lists are equal.
 */
package app.home.adapter;

import java.util.ArrayList;

/**
 * Wrapper around a list of recent search terms (rendered as a "Recent" row).
 */
public final class RecentSearches extends SearchItem {
    /**
     * The list is stored as given, not copied, so later changes made through the caller's
     * reference alter equals and hashCode results.
     */
    public final ArrayList<String> terms;

    public RecentSearches(ArrayList<String> terms) {
        this.terms = terms;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecentSearches)) {
            return false;
        }
        RecentSearches other = (RecentSearches) o;
        if (!terms.equals(other.terms)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return terms.hashCode();
    }

    @Override
    public final String toString() {
        return "Recent(terms=" + terms + ")";
    }
}
