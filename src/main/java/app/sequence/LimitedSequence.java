/*
 * Sequence view over another sequence, in one of two modes that share a count, which must be
 * non-negative. Mode 0 treats count as a start offset that is added to indexes when slicing, and
 * mode 1 treats it as a cap on how many leading items the view covers. Slicing builds new views
 * rather than copying elements.
 */
package app.sequence;

import java.util.Iterator;

public final class LimitedSequence implements Sequence, SliceableSequence {
    public final Sequence sequence;
    public final int count;
    public final int mode;

    public LimitedSequence(Sequence sequence, int i, int i2) {
        this.mode = i2;
        switch (i2) {
            case 1:
                this.sequence = sequence;
                this.count = i;
                if (i < 0) {
                    throw new IllegalArgumentException("count must be non-negative, but was " + i + '.');
                }
                return;
            default:
                this.sequence = sequence;
                this.count = i;
                if (i < 0) {
                    throw new IllegalArgumentException("count must be non-negative, but was " + i + '.');
                }
                return;
        }
    }

    @Override
    public final Sequence drop(int i) {
        switch (this.mode) {
            case 0:
                int i2 = this.count;
                // Overflow check: count Integer.MAX_VALUE with i 1 wraps to a negative sum, so
                // this view is wrapped in a mode 1 view capped at i. Otherwise count 3 and i 4,
                // for example, give SubSequence(source, 3, 7).
                int i3 = i2 + i;
                return i3 < 0 ? new LimitedSequence(this, i, 1) : new SubSequence(this.sequence, i2, i3);
            default:
                // Mode 1 drop(i) keeps the first i items: with count 5, drop(2) gives a view
                // capped at 2, and drop(7) returns this.
                if (i >= this.count) {
                    return this;
                }
                return new LimitedSequence(this.sequence, i, 1);
        }
    }

    @Override
    public final Sequence take(int i) {
        switch (this.mode) {
            case 0:
                int i2 = this.count + i;
                return i2 < 0 ? new LimitedSequence(this, i, 0) : new LimitedSequence(this.sequence, i2, 0);
            default:
                int i3 = this.count;
                return i >= i3 ? EmptySequence.INSTANCE : new SubSequence(this.sequence, i, i3);
        }
    }

    @Override
    public final Iterator iterator() {
        switch (this.mode) {
            case 0:
                return new SequenceIterator(this);
            default:
                return new SequenceIterator(this, (byte) 0);
        }
    }
}
