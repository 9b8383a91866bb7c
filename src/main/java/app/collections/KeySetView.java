/*
 * Set view over an ArrayMap's keys. Lookups, removals and clear go straight to the map, so the
 * view always reflects the map's current contents. Adding throws, because a key cannot be added
 * without a value. size and iteration read the map's J and key-at-index accessor g.
 */
package app.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class KeySetView implements Set {
    public final ArrayMap map;

    public KeySetView(ArrayMap map) {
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
        return this.map.containsKey(obj);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        // True for an empty collection; any element that is not a key returns false.
        return this.map.containsAllKeys(collection);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = true;
        if (obj != this) {
            if (obj instanceof Set) {
                Set set = (Set) obj;
                try {
                    // Equal when the sizes match and every element of the other set is a key. A
                    // ClassCastException or NullPointerException from the lookup counts as not
                    // equal.
                    if (this.map.J != set.size() || !this.map.containsAllKeys(set)) {
                        equal = false;
                    }
                } catch (ClassCastException | NullPointerException unused) {
                    equal = false;
                }
            } else {
                equal = false;
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // Sum of key hashes with null counted as 0, matching the Set hashCode contract, so it
        // agrees with any equal Set.
        for (int i2 = this.map.J - 1; i2 >= 0; i2--) {
            Object key = this.map.g(i2);
            i += key == null ? 0 : key.hashCode();
        }
        return i;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new MapIterator(this.map, 0);
    }

    @Override
    public final boolean remove(Object obj) {
        ArrayMap base = this.map;
        // e gives the key's index, or a negative value when the key is absent.
        int index = base.e(obj);
        if (index < 0) {
            return false;
        }
        base.i(index);
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        return this.map.removeAllKeys(collection);
    }

    @Override
    public final boolean retainAll(Collection collection) {
        ArrayMap base = this.map;
        int i = base.J;
        // Runs backwards so that a removal via i only shifts entries that were already checked;
        // for example, removing index 3 of 5 moves index 4, which was already kept.
        for (int i2 = i - 1; i2 >= 0; i2--) {
            if (!collection.contains(base.g(i2))) {
                base.i(i2);
            }
        }
        // Reports a change by comparing the count before and after, not by tracking each removal.
        return i != base.J;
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
            array[i2] = base.g(i2);
        }
        return array;
    }

    @Override
    public final Object[] toArray(Object[] array) {
        ArrayMap base = this.map;
        int i = base.J;
        // An array that is too short is replaced by a new one of the same component type sized to
        // the key count.
        if (array.length < i) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), i);
        }
        for (int i2 = 0; i2 < i; i2++) {
            array[i2] = base.g(i2);
        }
        // When the array is longer than needed, a null is written right after the last key; slots
        // after that are left as they were.
        if (array.length > i) {
            array[i] = null;
        }
        return array;
    }
}
