/*
 * Adapts one OnBackPressedCallback class to several owners: the integer kind picks the branch of
 * each handler and how payload is cast, so kind and payload type must agree or the cast throws. On
 * a press, kinds 0, 2, 3 and 5 route to an activity, 4 goes to a lambda and 1 does nothing. Back
 * start, progress and cancel keep the base behaviour.
 */
package app.jobs

import android.util.Log
import android.view.View
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import app.callbacks.DialogCallback
import androidx.core.view.ViewCompat
import app.handler.ComponentFactory
import app.ui.handlers.ClickHandler
import app.download2.DownloadDialogs
import com.google.android.material.bottomsheet.BottomSheetDialog as AppDialog
import com.garvenix.orgs.databinding.DialogExitBinding
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.network.NetworkPolicyActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import java.util.Collections
import java.util.Objects

/**
 * Back callback whose behaviour is chosen by [kind]; [payload] is the object it acts on.
 */
@Suppress("UNCHECKED_CAST")
class BackPressedCallback private constructor(
    private val kind: Int,
    private val payload: Any,
    enabled: Boolean
) : OnBackPressedCallback(enabled) {

    /**
     * Starts disabled; the owner must enable it before presses reach handleOnBackPressed.
     */
    constructor(kind: Int, payload: Any) : this(kind, payload, false)

    /**
     * Starts enabled, with a BackTarget as payload.
     */
    constructor(target: BackTarget, kind: Int) : this(kind, target, true)

    /**
     * Uses kind 4, so a press calls onBackPressed with this callback, which lets the lambda
     * disable or remove it.
     */
    constructor(enabled: Boolean, onBackPressed: (OnBackPressedCallback) -> Unit) : this(4, onBackPressed, enabled)

    override fun handleOnBackPressed() {
        when (kind) {
            0 -> {
                val activity = payload as MainActivity
                // Checked in priority order: an open start drawer closes first, then any tab other
                // than the first jumps to tab 0. Only on tab 0 of a live activity can the exit
                // dialog appear.
                if (activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    activity.binding.drawerLayout.closeDrawers()
                } else if (activity.binding.viewPager.currentItem != 0) {
                    activity.binding.viewPager.setCurrentItem(0, false)
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    val coordinator = DownloadDialogs.sheetManager
                    // The coordinator gets first refusal; the exit dialog is built only when
                    // isSheetOpen returns false.
                    if (!coordinator.isSheetOpen(activity)) {
                        // Exit confirmation dialog.
                        val dialog = AppDialog(activity)
                        val exitBinding = DialogExitBinding.inflate(activity.layoutInflater)
                        exitBinding.cancelButton.setOnClickListener(ClickHandler(25, dialog))
                        exitBinding.exitButton.setOnClickListener(DispatchClickListener(dialog, 0, activity))
                        ViewCompat.setAccessibilityHeading(exitBinding.titleText, true)
                        ViewCompat.setOnApplyWindowInsetsListener(exitBinding.root, ComponentFactory(10))
                        dialog.setContentView(exitBinding.root)
                        // The dialog is registered with the coordinator and shown through it
                        // rather than by calling show directly.
                        coordinator.setDismissHandler(DialogCallback(5), dialog, activity)
                        dialog.setOnShowListener(DialogShowListener(dialog, activity, exitBinding, 0))
                        coordinator.show(dialog)
                    }
                }
            }
            1 -> {
                // Back presses are ignored for this owner.
            }
            // Kind 2 delegates to DetailActivity.handleBackNavigation, and kind 3 finishes this activity
            // together with the ones below it in the task that share its affinity.
            2 -> (payload as DetailActivity).handleBackNavigation()
            3 -> (payload as NetworkPolicyActivity).finishAffinity()
            4 -> (payload as (OnBackPressedCallback) -> Unit).invoke(this)
            5 -> {
                val activity = payload as PlayerActivity
                // Priority: unlock, then leave fullscreen, then close the card panel if its scroll
                // view is visible, then hide a visible overlay. If none of these applies,
                // closeTopPanel still runs.
                if (activity.isLocked) {
                    activity.unlock()
                } else if (activity.isFullscreen) {
                    activity.exitFullscreen()
                } else {
                    // A missing card panel or scroll view counts as GONE, so the check falls
                    // through to the overlay.
                    val cardVisibility = activity.cardPanel?.scrollView?.visibility ?: View.GONE
                    if (cardVisibility == View.VISIBLE) {
                        activity.closeTopPanel()
                    } else {
                        val overlayVisibility = activity.overlay?.root?.visibility ?: View.GONE
                        if (overlayVisibility == View.VISIBLE) {
                            activity.hideOverlay()
                        } else {
                            activity.closeTopPanel()
                        }
                    }
                }
            }
        }
    }

}
