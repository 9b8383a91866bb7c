package app.collections;

import F7.a_2;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MapIterator implements Iterator, a_2 {
    // 0: keys of an ArrayMap, 1: its values, otherwise the elements of an AdCache.
    public int kind;
    public int index;
    /**
     * Set once from the backing J; only this iterator's own remove keeps it in step with the
     * store.
     */
    public int size;
    public Object collection;
    public boolean canRemove;

    public MapIterator(int size) {
        this.size = size;
    }

    @Override
    public final boolean hasNext() {
        return index < size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object result;
        switch (kind) {
            case 0:
                result = ((ArrayMap) collection).g(index);
                break;
            case 1:
                result = ((ArrayMap) collection).k(index);
                break;
            default:
                result = ((AdCache) collection).I[index];
                break;
        }
        index++;
        canRemove = true;
        return result;
    }

    @Override
    public final void remove() {
        if (!canRemove) {
            throw new IllegalStateException("Call next() before removing an element.");
        }
        // Example: after next returns slot 2, index is 3. remove resets it to 2 and deletes slot
        // 2, so the next call reads the former slot 3.
        index--;
        switch (kind) {
            case 0:
            case 1:
                ((ArrayMap) collection).i(index);
                break;
            default:
                ((AdCache) collection).c(index);
                break;
        }
        size--;
        canRemove = false;
    }

    public MapIterator(ArrayMap backing, int kind) {
        this(backing.J);
        this.kind = kind;
        switch (kind) {
            default:
                collection = backing;
                break;
            case 1:
                collection = backing;
                break;
        }
    }

    public MapIterator(AdCache backingCache) {
        this(backingCache.J);
        // Kind 2 selects the default branches, which read and delete in the AdCache.
        kind = 2;
        collection = backingCache;
    }
}
