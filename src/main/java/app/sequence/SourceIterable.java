/*
 * Iterable with two sources picked by kind: kind 0 reads a BufferedSource through a
 * BufferedIterator, and any other kind wraps the iterator of an IterableHolder's value in a
 * SequenceIterator.
 */
package app.sequence;

import java.util.Iterator;

import markers.ReadOnlyMarker;

import app.search.BufferedIterator;
import okio.BufferedSource;

public final class SourceIterable implements Iterable, ReadOnlyMarker {
    public final int kind;
    public final Object source;

    public SourceIterable(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new BufferedIterator((BufferedSource) this.source);
            default:
                // The source must match the kind, or the cast throws ClassCastException.
                Iterable iterable = (Iterable) ((IterableHolder) this.source).value;
                return new SequenceIterator(iterable.iterator());
        }
    }
}
