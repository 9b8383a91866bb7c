/*
 * Finishes setting up a dialog once it is shown, choosing a branch by mode and casting the dialog
 * and target to the types that branch expects. Modes 0, 1 and 3 and the fallback tune an
 * ActionSheetDialog's bottom-sheet behavior, and each ends by passing STATE_EXPANDED to it. Mode 2
 * sizes an ArtDialog and may start its text animation. If the mode and the target's type don't
 * match, the cast throws a ClassCastException when the dialog shows.
 */
package app.channelfilter

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.player.support.PickerKnobOrchestrator
import app.task3.TaskRunnable
import app.voice.ArtDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref
import app.ui2.ActionSheetDialog

/** Sets up the dialog's window and bottom sheet once the dialog is shown. */
class DialogShowListener : DialogInterface.OnShowListener {
    /**
     * Selects the onShow branch; any value other than 0 to 3 takes the fallback branch.
     */
    val mode: Int
    val dialog: Dialog
    /**
     * Kept as Any because each mode casts it differently: LinearLayout, Ref.ObjectRef,
     * MainActivity, ActivityBase or PlayerActivity.
     */
    val target: Any

    constructor(dialog: Dialog, target: KeyEvent.Callback, mode: Int) {
        this.mode = mode
        this.dialog = dialog
        this.target = target
    }

    /**
     * Always mode 1; the ref's element must hold a Function0, which is invoked before the behavior
     * is touched.
     */
    constructor(target: Ref.ObjectRef<*>, dialog: ActionSheetDialog) {
        mode = 1
        this.target = target
        this.dialog = dialog
    }

    override fun onShow(unused: DialogInterface?) {
        when (mode) {
            0 -> {
                val panel = target as LinearLayout
                val bottom = dialog as ActionSheetDialog
                // The window is null-checked, so a dialog without a window skips the dim and
                // keyboard settings.
                bottom.window?.apply {
                    setDimAmount(0.65f)
                    setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    )
                }
                bottom.findViewById<View>(2131362320)?.setBackgroundColor(Color.TRANSPARENT)
                bottom.behavior.skipCollapsed = true
                bottom.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                PickerKnobOrchestrator.attach(panel)
            }

            1 -> {
                ((target as Ref.ObjectRef<*>).element as Function0<*>).invoke()
                val bottom = dialog as ActionSheetDialog
                bottom.behavior.skipCollapsed = true
                bottom.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }

            2 -> {
                val art = dialog as ArtDialog
                val act = target as MainActivity
                // Width is the screen width capped at art.dp(440): on a 1080 px screen where
                // art.dp(440) gives 1210, the window is 1080 wide. Height wraps content.
                art.window?.setLayout(
                    minOf(act.resources.displayMetrics.widthPixels, art.dp(440)),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Skipped when system animations are off or the setting can't be read.
                if (art.data.typing && !runCatching {
                        Settings.Global.getFloat(
                            art.context.contentResolver,
                            Settings.Global.ANIMATOR_DURATION_SCALE,
                            1f
                        ) == 0f
                    }.getOrDefault(true)
                ) {
                    val t = art.textView
                    // Measured at up to screen width less art.dp(76) with free height. That height
                    // is then pinned as minHeight, so emptying the text next does not shrink the
                    // view while artView redraws.
                    t.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            act.resources.displayMetrics.widthPixels - art.dp(76),
                            View.MeasureSpec.AT_MOST
                        ),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    t.minHeight = t.measuredHeight
                    t.text = ""
                    art.artView.dirty = true
                    art.artView.invalidate()
                    art.handler.postDelayed(art.dismissAction, 550L)
                }
            }

            3 -> {
                // Returns without any change if the dialog has no view with that id.
                val panel = (dialog as ActionSheetDialog)
                    .findViewById<View>(2131362320) ?: return
                val behavior = BottomSheetBehavior.from(panel)
                // maxHeight gets 90% of the screen height; for example, 2000 px gives 1800.
                behavior.maxHeight = ((target as ActivityBase)
                    .resources.displayMetrics.heightPixels * 0.90f).toInt()
                behavior.isHideable = true
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }

            else -> {
                val bottom = dialog as ActionSheetDialog
                val panel = bottom.findViewById<View>(2131362320) ?: return
                val behavior = BottomSheetBehavior.from(panel)
                behavior.maxWidth = ViewGroup.LayoutParams.MATCH_PARENT
                val activity = target as PlayerActivity
                // The decor view's height is preferred because it reflects the window actually
                // shown. It reads 0 before layout, and then the display height is used.
                val liveScreenHeight =
                    (bottom.window?.decorView?.height?.takeIf { it > 0 }
                        ?: activity.resources.displayMetrics.heightPixels)
                val guardPx = ViewUtils.dpToPx(activity, 8f)
                // For example, a 2000 px window with an 8 dp guard of 22 px gives 1978.
                behavior.maxHeight = liveScreenHeight - guardPx
                val panelParams = panel.layoutParams
                panelParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                panelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                panel.layoutParams = panelParams
                behavior.isHideable = true
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // Queued on the panel, so TaskRunnable runs only after this method and the
                // behavior calls above have returned.
                panel.post(TaskRunnable(9, behavior))
            }
        }
    }
}
