/*
 * Sequence that also returns narrowed views through drop and take.
 */
package app.sequence;

public interface SliceableSequence extends Sequence {
    Sequence drop(int i);

    Sequence take(int i);
}
