/*
 * Stores a context as a left-leaning linked chain: each node holds one element and points to the
 * rest, which ends in a single bare element. Lookups walk from the newest element leftward, fold
 * visits elements oldest first, and plus rebuilds the chain through ContextFold.COMBINE. Equality
 * ignores order: two chains are equal when they have the same size and the same element for every
 * key.
 */
package app.coroutine.context

import java.io.Serializable

class CombinedContext(
    val element: Element2,
    val left: CoroutineContextNode
) : CoroutineContextNode, Serializable {
    /**
     * An empty argument returns this unchanged; otherwise each element of the argument is merged
     * in, oldest first.
     */
    override fun plus(context: CoroutineContextNode): CoroutineContextNode {
        return if (context === EmptyContext) this else context.fold(this, ContextFold.COMBINE)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }

        // Both chains must hold the same number of elements
        var otherSize = 2
        // Counting starts at 2 because the last node's left is itself an element; for example, (C,
        // (B, A)) counts as 3.
        var otherNode: CombinedContext = other
        while (true) {
            otherNode = otherNode.left as? CombinedContext ?: break
            otherSize++
        }
        var thisSize = 2
        var thisNode: CombinedContext = this
        while (true) {
            thisNode = thisNode.left as? CombinedContext ?: break
            thisSize++
        }
        if (otherSize != thisSize) {
            return false
        }

        // Every element of this chain must be present in the other context
        var node: CombinedContext = this
        while (true) {
            if (other[node.element.key] != node.element) {
                return false
            }
            val next = node.left
            if (next !is CombinedContext) {
                // The chain's final link is a bare element and gets the same check; with equal
                // sizes, this proves both hold the same elements.
                val last = next as Element2
                return other[last.key] == last
            }
            node = next
        }
    }

    /**
     * Each node's element is checked before moving left, so the newest match wins, and the final
     * bare link answers the last lookup.
     */
    override fun get(key: Key2<*>): Element2? {
        var cur: CombinedContext = this

        while (true) {
            val element = cur.element[key]
            if (element != null) {
                return element
            }

            val next: CoroutineContextNode = cur.left
            if (next !is CombinedContext) {
                return next[key]
            }

            cur = next
        }
    }

    /**
     * Recursion folds the left part first, so for the chain (C, (B, A)) the operation sees A, then
     * B, then C.
     */
    override fun <R> fold(initial: R, operation: Function2<R, Element2, R>): R {
        return operation(this.left.fold(initial, operation), this.element)
    }

    override fun minusKey(key: Key2<*>): CoroutineContextNode {
        val element: Element2 = this.element;
        var interceptor: CoroutineContextNode = element
        // A match drops only this node; chains built through COMBINE hold each key once, so
        // nothing to its left is searched.
        if (element[key] != null) {
            return left
        } else {
            val newLeft:  CoroutineContextNode = left.minusKey(key)
            // Reuses this when the key was absent further left, collapses to the bare element when
            // the left side emptied, and only otherwise allocates a new node.
            interceptor = if( newLeft === left) this else  if (newLeft === EmptyContext) interceptor  else CombinedContext(element, newLeft)
        }
        return interceptor
    }

    /**
     * Example: a chain built from A and then B prints as [A, B].
     */
    override fun toString(): String = "[" + (fold("", ContextFold.TO_STRING))  + "]"
    /**
     * The sum of element hashes does not depend on order, matching equals.
     */
    override fun hashCode(): Int    = (left.hashCode() + element.hashCode())

}
