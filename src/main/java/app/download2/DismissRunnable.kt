/*
 * Runs on the UI thread to finish a gate request after the ad path succeeds. It cancels the
 * pending timeout, clears loading and canceled, and then calls the stored result callback.
 */
package app.download2

import android.os.Handler
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class DismissRunnable(
    private val requestsEnabled: BooleanRef,
    private val requestToken: Int,
    private val activeToken: IntRef,
    private val loading: BooleanRef,
    private val canceled: BooleanRef,
    private val resultDelivered: ObjectRef<(() -> Unit)?>,
    private val timeoutRunnable: ObjectRef<Runnable?>,
    private val showManager: BooleanRef,
    private val handler: Handler,
    private val binding: SettingsBinding
) : Runnable {
    override fun run() {
        // Only act while this request is still the active one
        if (!requestsEnabled.element && requestToken == activeToken.element) {
            DownloadDialogs.cancelPendingTimeout(
                timeoutRunnable,
                showManager,
                handler,
                binding
            )
            loading.element = false
            canceled.element = false
            // resultDelivered is read only now, so the callback stored at run time is the one
            // used. When it is null, nothing further happens.
            resultDelivered.element?.invoke()
        }
    }
}
