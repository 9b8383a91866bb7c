/*
 * Function-reference object that lets a segment list build each new semaphore segment from an id
 * and the segment before it. Callers share the single instance H.
 */
package U7

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to `createSegment`: builds the semaphore segment with the given id
 * that follows the given segment.
 */
class f_2(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
    FunctionReferenceImpl(arity, owner, name, signature, flags), Function2<Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        // The boxed id is unboxed to Long, a null previous segment is allowed, and 0 is passed as
        // the third constructor argument.
        return SemaphoreSegment((p1 as Number).toLong(), p2 as SemaphoreSegment?, 0)
    }

    companion object {
        @JvmField
        val H = f_2(
            2,
            j_2::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1,
        )
    }
}
