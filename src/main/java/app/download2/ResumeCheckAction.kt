/*
 * Runs the finish callback of a request only while that request is still the current one.
 */
package app.download2

import android.os.Handler
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

class ResumeCheckAction(
    val cancelled: BooleanRef,
    val requestId: Int,
    val currentRequestId: IntRef,
    val onFinished: ObjectRef<Any?>,
    val pendingItem: ObjectRef<Any?>,
    val pendingFlag: BooleanRef,
    val handler: Handler,
    val viewHolder: SettingsBinding
) : () -> Any? {
    override fun invoke(): Any? {
        // A cancelled run or a newer request id makes this a no-op. The pending timeout is cleared
        // before the optional onFinished runs.
        if (!cancelled.element && requestId == currentRequestId.element) {
            cancelPendingTimeout(pendingItem, pendingFlag, handler, viewHolder)
            val onFinishedAction = onFinished.element as (() -> Any?)?
            onFinishedAction?.invoke()
        }

        return Unit
    }
}
