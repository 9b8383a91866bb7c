/*
 * Wraps the completion of one image load as a (Boolean) -> Unit and passes the result, along with
 * the captured generation and shared counters, to CardLoader.onSettled.
 */
package app.ui2

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef

class SettledCallback(private val kind: Int, private val startTime: Long, private val state: LoadState, private val allSettled: BooleanRef, private val remaining: IntRef, private val callback: ((Boolean) -> Any?)?): Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        CardLoader.onSettled(startTime, state, allSettled, remaining, callback, value)
    }
}
