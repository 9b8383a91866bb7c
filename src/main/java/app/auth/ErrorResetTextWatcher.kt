/*
 * Links edits of a field to the shared busy and error flags of the auth dialog.
 */
package app.auth

import android.text.Editable
import android.text.TextWatcher
import app.databinding.ListenerRegistry
import app.ui.ActivityBase
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * TextWatcher that clears any displayed error banner whenever the user modifies the field,
 * unless the dialog is in a busy (submitting) state.
 */
class ErrorResetTextWatcher(
    private val busyFlag: BooleanRef,
    private val binding: ListenerRegistry,
    private val context: ActivityBase,
    private val errorFlag: BooleanRef
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (!busyFlag.element) {
            // A null message and null outcome make the same reset call that LoginButtonListener
            // makes when a submit starts. While busyFlag is set, the banner is left as it is.
            AuthDialogs.showServerError(binding, context, errorFlag, null, null)
        }
    }
}
