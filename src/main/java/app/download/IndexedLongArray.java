/*
 * Fixed-capacity long array plus the index of its next free slot, which starts at 0; nothing in
 * this class changes it.
 */
package app.download;

public final class IndexedLongArray {
    public final long[] values;
    public int index;

    public IndexedLongArray(int i) {
        this.values = new long[i];
    }
}
