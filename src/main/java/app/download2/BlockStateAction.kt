/*
 * Completes a pending settings check once its result is in. It updates the label and the switches,
 * then either stops in a blocked state or goes on to finishUnlock. The shared Ref holders let this
 * callback see the cancellation state and the current request id, which other code sets.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import android.view.View
import app.ads.AdManager
import app.databinding.SettingsBinding
import app.sheet.ActionSheetDialog
import com.garvenix.orgs.R
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

class BlockStateAction(val cancelled: BooleanRef,
                       val requestId: Int,
                       val currentRequestId: IntRef,
                       val statusHolder: ObjectRef<Any?>,
                       val pendingFlag: BooleanRef,
                       val handler: Handler,
                       val viewHolder: SettingsBinding,
                       val activity: Activity,
                       val blockedFlag: BooleanRef,
                       val statusValue: ObjectRef<Any?>,
                       val statusKey: String,
                       val sessionHolder: ActionSheetDialog,
                       val onDone: () -> Any?
) : () -> Any? {
    override fun invoke(): Any? {
        // A cancelled or superseded request leaves every view as it was.
        if (cancelled.element || requestId != currentRequestId.element) {
            return Unit
        }

        cancelPendingTimeout(statusHolder, pendingFlag, handler, viewHolder)

        setLoadingVisible(viewHolder, false)

        // The label first shows the config value, disabled and dimmed to 0.6 alpha, with the
        // autoplay switch hidden. Only the block path restores them.
        val status: String = AdManager.getConfigValue()

        var status2 = viewHolder.nameLabel

        status2.text = status
        status2.isEnabled = false

        status2.alpha = 0.6f

        var state = viewHolder.autoplaySwitch
        state.visibility = View.GONE

        // Only a policy mode of exactly "block" keeps the user here: the label is re-enabled at
        // full alpha, the switch is shown and blockedFlag is set. Any other mode calls
        // finishUnlock with true as its final argument.
        var isFeatured = AdManager.config.force.dlGateFallback == "block"

        var availableAction = viewHolder.notificationsSwitch

        if (isFeatured) {
            availableAction.text = activity.getString(R.string.download_refresh_list)
            state.visibility = View.VISIBLE

            status2.isEnabled = true

            status2.alpha = 1f

            blockedFlag.element = true
            return Unit
        } else {
            availableAction.text = activity.getString(R.string.download_scan_now)
            finishUnlock(
                cancelled,
                activity,
                statusValue,
                handler,
                statusKey,
                sessionHolder,
                onDone,
                true
            )
            return Unit
        }

    }
}
