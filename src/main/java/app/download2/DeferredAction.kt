/*
 * Runs a delayed check for one of two callers, chosen by kind: closing a VIP-gated action sheet
 * once, or restoring a HomeFragment section's scroll position. Both compare a value captured at
 * scheduling time with the current state and do nothing once that value is stale.
 */
package app.download2

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.VipAdState
import app.auth.PlaybackTracker
import app.sheet.ActionSheetDialog
import app.home.HomeFragment
import app.library.SessionStore
import kotlin.jvm.internal.Ref

private class DeferredAction(private val target: Any, private val timestamp: Long, private val data: Any, private val extra: Any?, private val extraTwo: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
            val flag = target as Ref.BooleanRef
                val activity = extra as Activity
                val dialog = data as ActionSheetDialog
                val action = extraTwo as PlaybackTracker
                if (flag.element) return
                // within the same session, wait until VIP is active
                if (SessionStore.sessionGeneration == timestamp && !VipAdState.isVipEnabled()) return
                // This point is reached only when the session has changed or VIP is on. Setting
                // the flag turns later runs into no-ops, and the action runs only if the session
                // is unchanged and the activity is alive. For example, if the generation moved
                // from 5 to 6, the sheet closes without the action.
                val validVip = SessionStore.sessionGeneration == timestamp && VipAdState.isVipEnabled()
                flag.element = true
                dialog.dismiss()
                if (validVip && !(activity.isFinishing || activity.isDestroyed)) {
                    action.invoke()
                }
            }
            else -> {
            val fragment = target as HomeFragment
                if (fragment.binding == null) return
                // A different requestId means this scroll belongs to an outdated load.
                if (timestamp != fragment.requestId) return
                val position = fragment.sectionAdapter.indexOfSectionKey(data as String)
                // A missing key gives a negative index, so there is no row to scroll to.
                if (position < 0) return
                val layoutManager = extra as LinearLayoutManager?
                if (layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(position, extraTwo as Int)
                }
            }
        }
    }
}
