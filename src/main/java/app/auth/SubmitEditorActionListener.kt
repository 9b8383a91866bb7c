/*
 * Lets the keyboard's Done action submit the auth form. It makes the same AuthDialogs.submitForm
 * call, with the arguments in the same order, that the mode 0 DetailActionListener makes on a
 * button tap.
 */
package app.auth

import kotlinx.coroutines.CoroutineScope
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.databinding.ListenerRegistry
import app.sheet.ActionSheetDialog
import app.library.SessionState
import app.ui.ActivityBase
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Submits the auth form when the editor action IME_ACTION_DONE (6) is triggered.
 */
class SubmitEditorActionListener(
    private val inProgress: BooleanRef,
    private val dialog: ActionSheetDialog,
    private val binding: ListenerRegistry,
    private val busyFlag: BooleanRef,
    private val context: ActivityBase,
    private val onSuccess: ObjectRef<*>,
    private val queryForecast: CoroutineScope,
    private val username: String,
    private val errorFlag: BooleanRef,
    private val settingsLauncher: (() -> Unit)?,
    private val state: SessionState
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Returning true tells the framework the action was consumed. Any other action id
            // returns false, so default handling continues.
            AuthDialogs.submitForm(inProgress, dialog, binding, busyFlag, context, onSuccess, queryForecast, username, errorFlag, settingsLauncher, state)
            return true
        }
        return false
    }
}
