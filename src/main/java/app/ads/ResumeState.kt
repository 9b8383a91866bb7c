/*
 * Holds the locals and resume label for a suspended SessionTracker.flushEvents call; invokeSuspend
 * stores the resumed value, sets the label's sign bit and re-enters flushEvents with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ads

import kotlin.coroutines.jvm.internal.ContinuationImpl
import org.json.JSONObject

// Suspended state of SessionTracker.flushEvents
internal class SessionSyncCoroutine(
    val owner: SessionTracker,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var tracker: SessionTracker? = null
    var response: String? = null
    var requestJson: JSONObject? = null
    var tokensRef: kotlin.jvm.internal.m_2? = null
    var label = 0
    var now: Long = 0L
    var result: Any? = null

    override fun invokeSuspend(value: Any?): Any? {
        result = value
        label = label or Int.MIN_VALUE
        return owner.flushEvents(this)
    }
}
