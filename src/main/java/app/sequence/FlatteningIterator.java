/*
 * Read-only iterator with two forms chosen by constructor. Kind 0 maps each item of a
 * MappedSequence's underlying sequence through its transform as the item is read. Kind 1 walks a
 * tree depth first and returns each item before its children; state holds a stack of parent-level
 * iterators, and iterator points at the level being read.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import markers.ReadOnlyMarker;

import app.player.support.ViewChildIterator;
import app.player.support.ViewGroupChildrenMapper;

import collections.ArrayUtils;
import collections.ListUtils;

public final class FlatteningIterator implements Iterator, ReadOnlyMarker {
    public final int kind;
    public final Object state;
    public Iterator iterator;

    public FlatteningIterator(MappedSequence mappedSequence) {
        this.kind = 0;
        this.state = mappedSequence;
        this.iterator = ((Sequence) mappedSequence.sequence).iterator();
    }

    // Constructor for the second case
    public FlatteningIterator(ViewChildIterator viewChildIterator) {
        // The list starts empty and grows by one saved iterator for each level descended.
        this.kind = 1;
        this.state = new ArrayList();
        this.iterator = viewChildIterator;
    }

    @Override
    public final boolean hasNext() {
        // hasNext only checks the current level. For kind 1 this is enough, because next() has
        // already climbed back to a level with items left.
        switch (this.kind) {
            case 0:
                return this.iterator.hasNext();
            default:
                return this.iterator.hasNext();
        }
    }

    @Override
    public final Object next() {
        Object nextItem;
        switch (this.kind) {
            case 0:
                MappedSequence mappedSequence = (MappedSequence) this.state;
                Object nextItem2 = this.iterator.next();
                return mappedSequence.transform.invoke(nextItem2);
            default:
                ArrayList arrayList = (ArrayList) this.state;
                nextItem = this.iterator.next();


                // Iterator over the item's children, or null
                Object childObject = ViewGroupChildrenMapper.MAPPER.invoke(nextItem);


                // Worked case: the root has children A and B, and A has one child, A1. next gives
                // A and descends. next gives A1, finds A's level empty and pops back to the root
                // level. next gives B, the stack empties, and hasNext is false.
                if (childObject == null || !((Iterator) childObject).hasNext()) {
                    // Climb back to the nearest saved level that still has items
                    while (!this.iterator.hasNext() && !arrayList.isEmpty()) {
                        this.iterator = (Iterator) ListUtils.last(arrayList);
                        if (arrayList.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        arrayList.remove(ArrayUtils.lastIndex(arrayList));
                    }
                } else {
                    // Descend into the item's children, saving the current level
                    arrayList.add(this.iterator);
                    this.iterator = (Iterator) childObject;
                }
                return nextItem;
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
