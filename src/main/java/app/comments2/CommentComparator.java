/*
 * Compares comments by creation timestamp when sortKey is 0 and by like count for any other key.
 */
package app.comments2;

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
                // Passes the second comment's value first, so newer (or more liked) comments come
                // first; the default branch does the same with likes.
                return Long.compare(((Comment) obj2).getCreated_ts(), ((Comment) obj).getCreated_ts());
            default:
                return Integer.compare(((Comment) obj2).getLikes(), ((Comment) obj).getLikes());
        }
    }
}
