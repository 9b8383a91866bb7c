/*
 * Callable reference to createSegment, held as the shared instance H, that a segment list can call
 * with an id and a predecessor to get the next semaphore segment.
 */
package U7

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to `createSegment`: builds the semaphore segment with the given id
 * that follows the given segment.
 */
class g_2(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
    FunctionReferenceImpl(arity, owner, name, signature, flags), Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        // The id arrives boxed and is converted to Long. The predecessor may be null, and the
        // third argument is always 0.
        return SemaphoreSegment((p1 as Number).toLong(), p2 as SemaphoreSegment?, 0)
    }

    companion object {
        @JvmField
        val H = g_2(
            2,
            j_2::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1,
        )
    }
}
