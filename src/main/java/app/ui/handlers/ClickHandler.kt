/*
 * Routes clicks for many unrelated views through one listener. The kind given at construction
 * picks the branch, and target is cast to the type that branch needs before the branch closes a
 * screen, runs an action, edits text or changes playback settings. The listener keeps no state of
 * its own, so every effect lands on target or on the clicked view. Pairing a kind with a target of
 * another type throws ClassCastException on the first click.
 * Kinds 3-7, copies of Media3's player-control internals, and kind 24, of material's date picker, that nothing builds, are not kept.
 * The last arm (any other kind), a copy of material's clear-text end icon (ClearTextEndIconDelegate), that nothing builds, is not kept.
 * Kinds 12 (a holder's sheet dialog) and 14 (a binding's switch row), that nothing builds and whose types exist nowhere, are not kept.
 */
package app.ui.handlers

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.actions.FragmentAction
import app.auth.AuthDialogs
import app.auth.AuthSession
import app.jobs.ViewClickAction
import app.databinding.CommentInputBinding as FilterState
import app.databinding.ReportViewBinding
import app.comments2.CommentAdapter
import app.download.ActionThunk
import detail.DetailActions
import ui.filter.FilterFragment
import app.home.HomeAction
import app.home.adapter.HomeSectionAdapter
import app.home.adapter.QuickTile
import app.subscription.CheckoutLauncher
import app.ui2.ChipAdapter
import app.ui2.MessageDialog
import app.ui2.runAction
import app.ui2.isNetworkAvailable
import app.ui2.SupportImageHolder
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.actor.ActorActivity
import com.garvenix.orgs.ui.comments.CommentThreadActivity
import com.garvenix.orgs.ui.companion.SahrawyActivity
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import com.garvenix.orgs.ui.home.QuickBrowseActivity
import com.garvenix.orgs.ui.library.MyRatingsActivity
import androidx.appcompat.app.AppCompatActivity

class ClickHandler(
    val kind: Int,
    val target: Any
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> (target as ActorActivity).finish()
            1 -> {
                val view = target as View
                // The activity found from the view's context is recreated only when requireSignIn
                // returns false. If no activity is found, nothing happens.
                if (!AuthDialogs.requireSignIn(view.context)) {
                    AuthDialogs.findActivity(view.context)?.recreate()
                }
            }
            2 -> runAction(FragmentAction(6, target as FilterFragment))
            8 -> (target as CommentAdapter).editClickHandler.invoke()
            9 -> {
                // A view that is not a TextView, or one with empty text, leaves the input
                // untouched.
                val text = (v as? TextView)?.text?.toString().orEmpty()
                if (text.isNotEmpty()) {
                    val filter = target as FilterState
                    val start = filter.input.selectionStart
                    val end = filter.input.selectionEnd
                    // A reversed selection is normalised, so start 5 and end 2 replace the range
                    // 2..5. With no selection, when either index is negative, the text is appended
                    // at the end, or at 0 when the input has no text.
                    val selectionStart = if (start >= 0 && end >= 0) minOf(start, end) else filter.input.text?.length ?: 0
                    val selectionEnd = if (start >= 0 && end >= 0) maxOf(start, end) else selectionStart
                    filter.input.text?.replace(selectionStart, selectionEnd, text)
                }
            }
            10 -> (target as CommentThreadActivity).finish()
            11 -> {
                val supportBinding = target as SupportImageHolder
                val context = supportBinding.context as Context
                // Without a network connection the click is dropped silently.
                if (isNetworkAvailable(context)) {
                    runAction(supportBinding.binding as ViewClickAction)
                }
            }
            13 -> {
                val messageDialog = target as MessageDialog
                // The action runs only once, however often the button is pressed
                if (!messageDialog.isDismissing) {
                    messageDialog.isDismissing = true
                    messageDialog.dialogJob?.invoke()
                }
                val dialog = messageDialog.dialog
                // The dialog is dismissed only while it is still showing, so a later tap after the
                // action has run does not dismiss it a second time.
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            15 -> (target as SahrawyActivity).finish()
            16 -> {
                val context = target as Context
                // A context that is not a AppCompatActivity turns the click into a no-op.
                val activity = context as? AppCompatActivity
                if (activity != null) {
                    AuthSession.requireSignIn(activity) { ActionThunk(activity, 7, null)() }
                }
            }
            17 -> runAction(target as DetailActions)
            // Kinds 18 and 19 both invoke the action directly, whereas kind 17 hands it to
            // runAction.
            18 -> (target as DetailActions).invoke()
            19 -> (target as DetailActions).invoke()
            20 -> CheckoutLauncher.openCheckout(target as Activity)
            21 -> (target as DownloadsActivity).finish()
            22 -> (target as QuickBrowseActivity).finish()
            23 -> (target as MyRatingsActivity).finish()
            25 -> (target as android.app.Dialog).dismiss()
            26 -> (target as QuickTile).onClick.invoke()
            27 -> (target as HomeSectionAdapter).headerCallback.invoke()
            28 -> (target as ChipAdapter)
                .let { store ->
                    (store.items as HomeAction)
                        .invoke()
                }
        }
    }
}
