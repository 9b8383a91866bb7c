/*
 * Compares library items by their at values, passing b before a to Long.compare, which reverses
 * the order that comparison would give.
 */
package app.library;

import com.garvenix.orgs.data.Library;

import java.util.Comparator;

/** Orders items by descending {@code at}. */
public final class ItemAtComparator implements Comparator<Library.Item> {
    @Override
    public final int compare(Library.Item a, Library.Item b) {
        return Long.compare(b.getAt(), a.getAt());
    }
}
