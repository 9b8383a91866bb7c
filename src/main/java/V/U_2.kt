package V

import android.view.ViewGroup
import java.util.NoSuchElementException

/**
 * Iterates the children of a view group ([H] = 0), the elements of an array ([H] = 1)
 * or the items of a read-only list (any other [H]).
 */
open class U_2(
    @JvmField val H: Int,
    @JvmField val J: Any?,
) : MutableIterator<Any?> {
    constructor(array: Array<Any?>) : this(1, array)

    @JvmField
    var I = 0

    final override fun hasNext(): Boolean {
        return when (H) {
            0 -> I < (J as ViewGroup).childCount
            1 -> I < (J as Array<*>).size
            else -> I < (J as s7.d_2<*>).c()
        }
    }

    final override fun next(): Any? {
        return when (H) {
            0 -> {
                (J as ViewGroup).getChildAt(I++) ?: throw IndexOutOfBoundsException()
            }
            1 -> {
                try {
                    (J as Array<*>)[I++]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // Undoes the post-increment so that a failed read leaves the cursor unchanged.
                    I--
                    throw NoSuchElementException(e.message)
                }
            }
            else -> {
                if (!hasNext()) throw NoSuchElementException()
                (J as s7.d_2<*>).get(I++)
            }
        }
    }

    final override fun remove() {
        when (H) {
            0 -> {
                (J as ViewGroup).removeViewAt(--I)
            }
            else -> {
                throw UnsupportedOperationException("Operation is not supported for read-only collection")
            }
        }
    }
}
