/*
 * Lazy iterator that yields only the source items whose predicate result equals the sequence's
 * expected flag. It looks ahead one item at a time: state -1 means not yet searched, 1 means
 * nextValue holds a match, and 0 means the source is used up.
 */
package app.sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class FilteringIterator implements Iterator, KMappedMarker {
    public Object nextValue;
    public int state;
    public final Iterator source;
    public final FilteringSequence filtered;

    public FilteringIterator(FilteringSequence filteringSequence) {
        this.filtered = filteringSequence;
        this.source = filteringSequence.source.iterator();
        this.state = -1;
    }

    /**
     * Pulls from the source until it finds a match. For example, source 1, 2, 3 with an is-even
     * predicate and expected false yields 1 and then 3.
     */
    public final void advance() {
        while (this.source.hasNext()) {
            Object next = this.source.next();
            FilteringSequence filteringSequence = this.filtered;
            if (((Boolean) filteringSequence.predicate.invoke(next)).booleanValue() == filteringSequence.expected) {
                this.nextValue = next;
                this.state = 1;
                return;
            }
        }
        this.state = 0;
    }

    @Override
    public final boolean hasNext() {
        if (this.state == -1) {
            advance();
        }
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state == -1) {
            advance();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        Object obj = this.nextValue;
        // Dropping the reference and resetting to -1 makes the next call search again instead of
        // returning the same item.
        this.nextValue = null;
        this.state = -1;
        return obj;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
