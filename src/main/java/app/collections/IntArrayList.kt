/*
 * A fixed-size List<Int> view over the slice start until end of an IntArray. Reads and writes go
 * to the array itself, so a change through either is seen by the other; AppHelpers.toIntArray
 * copies the slice straight out of values.
 */
package app.collections

import java.util.RandomAccess

class IntArrayList(@JvmField val start: Int, @JvmField val end: Int, @JvmField val values: IntArray) :
    AbstractMutableList<Int>(), RandomAccess {

    override val size: Int get() = end - start

    override fun get(index: Int): Int {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index $index, size $size")
        return values[start + index]
    }

    override fun set(index: Int, element: Int): Int {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index $index, size $size")
        val old = values[start + index]
        values[start + index] = element
        return old
    }

    override fun add(index: Int, element: Int) = throw UnsupportedOperationException()

    override fun removeAt(index: Int): Int = throw UnsupportedOperationException()
}
