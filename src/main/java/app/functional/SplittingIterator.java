/*
 * Lazily splits a character sequence on the single character matched by the strategy's matcher.
 * hasNext does the work: it searches forward from start, cuts out one segment, stores it in
 * nextValue and marks the state as ready. next hands that value out and resets the state, so the
 * following hasNext computes the next segment. The remaining count caps the number of pieces, and
 * the last allowed piece takes the rest of the text.
 */
package app.functional;

import app.network.policy.SplitterStrategy;
import app.ui.tasks.SplitterState;
import java.util.Iterator;
import java.util.NoSuchElementException;
import app.support.PreconditionUtils;
import state.IteratorState;

public final class SplittingIterator implements Iterator {
    public final AdHolder config;
    /**
     * Holds the segment computed by hasNext until next returns it.
     */
    public String nextValue;
    /**
     * Segments left before the final piece is taken whole.
     */
    public int remaining;
    public int state;
    public final SplitterStrategy strategy;
    /**
     * Index where the next segment begins, or -1 once the text is used up.
     */
    public int start;
    public final CharSequence toSplit;

    public SplittingIterator(SplitterStrategy splitterStrategy, SplitterState splitterState, CharSequence charSequence) {
        this.strategy = splitterStrategy;
        this.state = 2;
        this.start = 0;
        this.config = (AdHolder) splitterState.config;
        this.remaining = splitterState.limit;
        this.toSplit = charSequence;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        int currentState = this.state;
        // State 4 is set while a segment is being computed, so an exception during the search
        // leaves it there and every later call throws here.
        if (currentState == 4) {
            throw new IllegalStateException();
        }
        int stateOrdinal = IteratorState.ordinal(currentState);
        boolean hasValue = true;
        // A state with ordinal 0 means a segment is already waiting, so nothing new is computed.
        if (stateOrdinal == 0) {
            return true;
        }
        if (stateOrdinal != 2) {
            // Marked in progress before searching; it is replaced only when the search finishes
            // normally.
            this.state = 4;
            int segmentStart = this.start;
            String str = null;
            while (true) {
                int position = this.start;
                if (position == -1) {
                    // Start of -1 means the last segment has already been returned, so iteration
                    // ends and hasNext reports false.
                    this.state = 3;
                    break;
                }
                // Find the next separator at or after the current position
                SingleCharMatcher matcher = (SingleCharMatcher) this.strategy.matcher;
                int length = this.toSplit.length();
                PreconditionUtils.checkIndex(position, length);
                int indexIn = position;
                while (true) {
                    if (indexIn >= length) {
                        indexIn = -1;
                        break;
                    }
                    if (matcher.matches(this.toSplit.charAt(indexIn))) {
                        break;
                    }
                    indexIn++;
                }
                // With no separator left, the segment runs to the end of the text and start
                // becomes -1 to end iteration on the next call.
                if (indexIn == -1) {
                    indexIn = this.toSplit.length();
                    this.start = -1;
                } else {
                    this.start = indexIn + 1;
                }
                int nextStart = this.start;
                // If the search did not move past the segment start, skip one character and end
                // the split once past the text's length.
                if (nextStart == segmentStart) {
                    int advanced = nextStart + 1;
                    this.start = advanced;
                    if (advanced > this.toSplit.length()) {
                        this.start = -1;
                    }
                } else {
                    AdHolder adHolder = this.config;
                    if (segmentStart < indexIn) {
                        this.toSplit.charAt(segmentStart);
                        adHolder.getClass();
                    }
                    if (indexIn > segmentStart) {
                        this.toSplit.charAt(indexIn - 1);
                        adHolder.getClass();
                    }
                    int limit = this.remaining;
                    // With one piece left, the segment is widened to the end of the text; with
                    // remaining 2 and "a,b,c" the pieces are "a" then "b,c".
                    if (limit == 1) {
                        indexIn = this.toSplit.length();
                        this.start = -1;
                        if (indexIn > segmentStart) {
                            this.toSplit.charAt(indexIn - 1);
                            adHolder.getClass();
                        }
                    } else {
                        this.remaining = limit - 1;
                    }
                    // Empty segments are kept: "a,,b" yields "a", "" and "b", and "a," yields "a"
                    // and a trailing "".
                    str = this.toSplit.subSequence(segmentStart, indexIn).toString();
                    break;
                }
            }
            this.nextValue = str;
            if (this.state != 3) {
                this.state = 1;
            } else {
                hasValue = false;
            }
            return hasValue;
        }
        return false;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (hasNext()) {
            // Resetting the state and clearing nextValue forces the next hasNext to compute a
            // fresh segment.
            this.state = 2;
            String str = this.nextValue;
            this.nextValue = null;
            return str;
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
