/*
 * Supplies the two fold functions that the context chain uses: one renders elements as a
 * comma-separated list, the other merges one element into an accumulated context.
 * CombinedContext.plus folds the added context with COMBINE, and toString folds with TO_STRING
 * starting from an empty string.
 */
package app.coroutine.context

internal class ContextFold : Function2<String, Element2, String> {
    /**
     * Example: folding elements A and then B, starting from "", gives "A, B".
     */
    override fun invoke(acc: String, element: Element2): String =
        if (acc.length == 0) element.toString() else "$acc, $element"

    companion object {
        val TO_STRING = ContextFold()

        // Adds the element to the accumulated context; an interceptor element is moved to the outermost position
        val COMBINE: (CoroutineContextNode, Element2) -> CoroutineContextNode = { acc, element ->
            val removed = acc.minusKey(element.key)
            if (removed === EmptyContext) {
                element
            } else {
                val interceptor = removed[InterceptorKey] as InterceptorElement?
                if (interceptor == null) {
                    CombinedContext(element, removed)
                } else {
                    val left = removed.minusKey(InterceptorKey)
                    // When only the interceptor remains, it becomes the node's element, so get
                    // finds it before the newly added element.
                    if (left === EmptyContext) {
                        CombinedContext(interceptor, element)
                    } else {
                        CombinedContext(interceptor, CombinedContext(element, left))
                    }
                }
            }
        }
    }
}
