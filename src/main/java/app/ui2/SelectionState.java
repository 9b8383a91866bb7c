/*
 * Mutable selection bookkeeping: a count, three flags, and a HashSet of items that ignores
 * duplicates. count is a separate field that this class does not keep in step with the set's size.
 */
package app.ui2;

import java.util.HashSet;

public final class SelectionState {
    public int count;
    public boolean hasPending;
    public boolean expanded;
    public boolean locked;
    /** Set once the guarded content has drawn: no more requests register after it. */
    public boolean registrationClosed;
    public final HashSet items = new HashSet();
}
