/*
 * Acts as the neutral context: lookups find nothing, folding returns the initial value untouched,
 * and removing any key leaves it unchanged.
 */
package app.coroutine.context

import java.io.Serializable

object EmptyContext : CoroutineContextNode, Serializable {
    override fun get(key: Key2<*>): Element2? {
        return null
    }

    override fun <R> fold(initial: R, operation: Function2<R, Element2, R>): R {
        return initial
    }

    override fun minusKey(key: Key2<*>): CoroutineContextNode {
        return this
    }

    /**
     * Adding anything returns the argument itself, so no combined node is built.
     */
    override fun plus(context: CoroutineContextNode): CoroutineContextNode {
        return context
    }

    /**
     * The hash is fixed at 0, and equality stays identity-based because there is a single
     * instance.
     */
    override fun hashCode(): Int {
        return 0
    }

    override fun toString(): String {
        return "EmptyCoroutineContext"
    }
}
