/*
 * Compares library items by their at values, passing b before a to I1_2.c, which reverses the
 * order that helper would give.
 */
package app.library;

import com.google.android.gms.internal.measurement.I1_2;
import com.garvenix.orgs.data.Library;

import java.util.Comparator;

/** Orders items by descending {@code at}. */
public final class ItemAtComparator implements Comparator<Library.Item> {
    @Override
    public final int compare(Library.Item a, Library.Item b) {
        return I1_2.c(b.getAt(), a.getAt());
    }
}
