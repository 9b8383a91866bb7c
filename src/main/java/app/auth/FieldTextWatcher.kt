/*
 * Re-runs AuthDialogs.validateUsername with the shared form references after every edit of the
 * watched field.
 */
package app.auth

import kotlinx.coroutines.CoroutineScope
import android.text.Editable
import android.text.TextWatcher
import app.databinding.ListenerRegistry
import app.ui.ActivityBase
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * TextWatcher that calls validateUsername whenever the watched field changes.
 */
class FieldTextWatcher(
    private val usernameField: ObjectRef<*>,
    private val binding: ListenerRegistry,
    private val passwordField: ObjectRef<*>,
    private val confirmField: ObjectRef<*>,
    private val busyFlag: BooleanRef,
    private val context: ActivityBase,
    private val scope: CoroutineScope
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Only this callback acts, so validation runs once per edit, after the new text is in place.
     * The fields are passed as ObjectRef holders, so the check reads whatever they hold at that
     * moment.
     */
    override fun afterTextChanged(s: Editable?) {
        AuthDialogs.validateUsername(usernameField, binding, passwordField, confirmField, busyFlag, context, scope)
    }
}
