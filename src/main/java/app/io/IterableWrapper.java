/*
 * Turns its source into an Iterator, with kind deciding how source is read.
 */
package app.io;

import kotlin.sequences.Sequence;

import java.util.Iterator;

public final class IterableWrapper implements Sequence {
    public final int kind;
    public final Object source;

    public IterableWrapper(int kind, Object obj) {
        this.kind = kind;
        this.source = obj;
    }

    @Override // app.sequence.IteratorSource
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new LineReaderIterator(this);
            case 1:
                // Returns the stored iterator itself, so a second call continues where the first
                // one stopped.
                return (Iterator) this.source;
            default:
                // For any other kind, source must be an Iterable, and each call gets a fresh
                // iterator.
                return ((Iterable) this.source).iterator();
        }
    }
}
