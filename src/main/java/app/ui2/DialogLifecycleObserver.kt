/*
 * Ties a target to lifecycle events according to kind. Kinds 0 to 2 dismiss an ActionSheetDialog,
 * and any other kind keeps a ForegroundTracker's started flag in step with start and stop.
 */
package app.ui2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import app.lifecycle.ForegroundTracker

class DialogLifecycleObserver(private val kind: Int, private val target: Any) : LifecycleEventObserver {
    /**
     * A report sheet's observer: the sheet closes once its screen is destroyed, so it stays open
     * while a picker started from it covers the screen.
     */
    constructor(dialog: ActionSheetDialog) : this(1, dialog)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                // Kind 0 dismisses as soon as the owner stops, while kinds 1 and 2 wait until it
                // is destroyed.
                if (event == Lifecycle.Event.ON_STOP) {
                    (target as ActionSheetDialog).dismiss()
                }
            }
            1 -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    (target as ActionSheetDialog).dismiss()
                }
            }
            2 -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    (target as ActionSheetDialog).dismiss()
                }
            }
            else -> {
                val owner = target as ForegroundTracker
                // Only ON_START and ON_STOP change the flag; every other event leaves it as it is.
                if (event == Lifecycle.Event.ON_START) {
                    owner.started = true
                } else if (event == Lifecycle.Event.ON_STOP) {
                    owner.started = false
                }
            }
        }
    }
}
