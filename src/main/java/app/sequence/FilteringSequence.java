/*
 * Sequence that keeps items whose predicate result equals expected: true keeps matches and false
 * keeps non-matches. Each iterator() call starts a new pass over the source.
 */
package app.sequence;

import java.util.Iterator;

import app.functions.Function1;

public final class FilteringSequence implements Sequence {
    public final Sequence source;
    public final boolean expected;
    public final Function1 predicate;

    public FilteringSequence(Sequence sequence, boolean z, Function1 function1) {
        this.source = sequence;
        this.expected = z;
        this.predicate = function1;
    }

    @Override
    public final Iterator iterator() {
        return new FilteringIterator(this);
    }
}
