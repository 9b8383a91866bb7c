/*
 * Fixed-capacity long array plus a count that starts at 0; nothing in this class changes it.
 */
package app.download;

public final class IndexedLongArray {
    public final long[] values;
    public int count;

    public IndexedLongArray(int i) {
        this.values = new long[i];
    }
}
