/*
 * Collection view over an ArrayMap's values, following the same pattern as the key view. Reads and
 * removals go to the map by index, with k reading the value at an index, a finding a value's index
 * and i removing an entry. Adding throws. Removing a value deletes its whole entry, and a value
 * held by several keys loses only one entry per remove.
 */
package app.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class ValuesView implements Collection {
    public final ArrayMap map;

    public ValuesView(ArrayMap map) {
        this.map = map;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        // a returns a negative index when no entry holds this value.
        return this.map.a(obj) >= 0;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        // Checks each element separately, so an empty collection returns true.
        for (Object value : collection) {
            if (!contains(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new MapIterator(this.map, 1);
    }

    @Override
    public final boolean remove(Object obj) {
        ArrayMap base = this.map;
        // Only the entry at the index that a returns is removed; other entries with the same value
        // stay.
        int index = base.a(obj);
        if (index < 0) {
            return false;
        }
        base.i(index);
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        ArrayMap base = this.map;
        int i = base.J;
        int i2 = 0;
        boolean changed = false;
        // Forward scan: after i(i2) removes an entry, later entries shift down, so i2 and the
        // bound i both step back to recheck the same slot. Example: with values [x, y, x] and x to
        // remove, slot 0 goes, y moves to 0 and is rechecked, and the last x is then found at slot
        // 1.
        while (i2 < i) {
            if (collection.contains(base.k(i2))) {
                base.i(i2);
                i2--;
                i--;
                changed = true;
            }
            i2++;
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        ArrayMap base = this.map;
        int i = base.J;
        int i2 = 0;
        boolean changed = false;
        // Same shifting scan as removeAll, with the test inverted so that values missing from the
        // collection are removed.
        while (i2 < i) {
            if (!collection.contains(base.k(i2))) {
                base.i(i2);
                i2--;
                i--;
                changed = true;
            }
            i2++;
        }
        return changed;
    }

    @Override
    public final int size() {
        return this.map.J;
    }

    @Override
    public final Object[] toArray() {
        ArrayMap base = this.map;
        int i = base.J;
        Object[] array = new Object[i];
        for (int i2 = 0; i2 < i; i2++) {
            array[i2] = base.k(i2);
        }
        return array;
    }

    @Override
    public final Object[] toArray(Object[] array) {
        ArrayMap base = this.map;
        int i = base.J;
        // An array that is too short is replaced by a new one of the same component type sized to
        // the entry count.
        if (array.length < i) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), i);
        }
        for (int i2 = 0; i2 < i; i2++) {
            array[i2] = base.k(i2);
        }
        // When the array is longer than needed, a null is written right after the last value;
        // slots after that are left as they were.
        if (array.length > i) {
            array[i] = null;
        }
        return array;
    }
}
