/*
 * View over the positions of another sequence from startIndex to endIndex, so its length is
 * endIndex minus startIndex; slicing narrows the range without copying.
 */
package app.sequence;

import com.google.android.gms.internal.ads.uA;

import java.util.Iterator;

public final class SubSequence implements Sequence, SliceableSequence {
    public final Sequence source;
    public final int startIndex;
    public final int endIndex;

    public SubSequence(Sequence sequence, int i, int i2) {
        this.source = sequence;
        this.startIndex = i;
        this.endIndex = i2;
        // These checks keep 0 <= startIndex <= endIndex for every instance.
        if (i < 0) {
            throw new IllegalArgumentException(uA.h(i, "startIndex should be non-negative, but is ").toString());
        }
        if (i2 < 0) {
            throw new IllegalArgumentException(uA.h(i2, "endIndex should be non-negative, but is ").toString());
        }
        if (i2 < i) {
            throw new IllegalArgumentException(uA.i("endIndex should be not less than startIndex, but was ", i2, " < ", i).toString());
        }
    }

    @Override
    public final Sequence drop(int i) {
        int i2 = this.endIndex;
        int i3 = this.startIndex;
        // drop(i) keeps the first i positions: with start 2 and end 6 (length 4), drop(3) gives 2
        // to 5, and drop(4) returns this.
        return i >= i2 - i3 ? this : new SubSequence(this.source, i3, i3 + i);
    }

    @Override
    public final Sequence take(int i) {
        int i2 = this.endIndex;
        int i3 = this.startIndex;
        // take(i) skips i positions: with start 2 and end 6, take(1) gives 3 to 6, and take(4) is
        // empty.
        return i >= i2 - i3 ? EmptySequence.INSTANCE : new SubSequence(this.source, i3 + i, i2);
    }

    @Override
    public final Iterator iterator() {
        return new SubSequenceIterator(this);
    }
}
