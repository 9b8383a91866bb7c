/*
 * Sends a tap on the auth dialog's mode switch to AuthDialogs.updateFormMode. It passes the shared
 * form state through unchanged and picks the final boolean from reflectionFlag: false for 0 and
 * true for any other value.
 */
package app.auth

import kotlinx.coroutines.CoroutineScope
import android.view.View
import app.databinding.ListenerRegistry
import app.ui.ActivityBase
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Handles clicks on the mode-switch action of the auth dialog; mode 0 switches one way, any other mode the other.
 */
class ActionClickListener(
    private val inProgress: BooleanRef,
    private val busyFlag: BooleanRef,
    private val username: String,
    private val binding: ListenerRegistry,
    private val context: ActivityBase,
    private val onSuccess: ObjectRef<*>,
    private val queryForecast: ObjectRef<*>,
    private val configValidation: ObjectRef<*>,
    private val scope: CoroutineScope,
    private val reflectionFlag: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (reflectionFlag) {
            0 -> {
                // Taps are ignored while a submit is in progress, so the form mode cannot change
                // during a running request.
                if (!inProgress.element) {
                    AuthDialogs.updateFormMode(busyFlag, username, binding, context, onSuccess, queryForecast, configValidation, scope, false)
                }
            }
            else -> {
                if (!inProgress.element) {
                    // This is the same call as above, except that the last argument is true.
                    AuthDialogs.updateFormMode(busyFlag, username, binding, context, onSuccess, queryForecast, configValidation, scope, true)
                }
            }
        }
    }
}
