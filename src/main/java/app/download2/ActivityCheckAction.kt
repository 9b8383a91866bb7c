/*
 * Clears the pending timeout of a request only while that request is still current. Both kind
 * branches do exactly the same thing.
 */
package app.download2

import android.os.Handler
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

class ActivityCheckAction(
    val cancelled: BooleanRef,
    val requestId: Int,
    val currentRequestId: IntRef,
    val callback: ObjectRef<Any?>,
    val pendingFlag: BooleanRef,
    val handler: Handler,
    val viewHolder: SettingsBinding,
    val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Skipped when the request is cancelled or currentRequestId has moved past
                // requestId. Unit is returned either way.
                if (!cancelled.element && requestId == currentRequestId.element) {
                    cancelPendingTimeout(callback, pendingFlag, handler, viewHolder)
                }

                return Unit
            }

            else -> {
                if (!cancelled.element && requestId == currentRequestId.element) {
                    cancelPendingTimeout(callback, pendingFlag, handler, viewHolder)
                }

                return Unit
            }

        }
    }
}
