/*
 * Compares comments by creation timestamp when sortKey is 0 and by like count for any other key.
 */
package app.comments2;

import com.google.android.gms.internal.measurement.I1_2;
import com.garvenix.orgs.data.model.Comment;

import java.util.Comparator;

public final class CommentComparator implements Comparator {
    public final int sortKey;

    public CommentComparator(int sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (sortKey) {
            case 0:
                // Passes the second comment's value first to I1_2.c, and the default branch does
                // the same.
                return I1_2.c(((Comment) obj2).getCreated_ts(), ((Comment) obj).getCreated_ts());
            default:
                return I1_2.c(((Comment) obj2).getLikes(), ((Comment) obj).getLikes());
        }
    }
}
