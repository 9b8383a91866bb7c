/*
 * Runs on the UI thread to close out a gate request by proceeding without an ad.
 */
package app.download2

import android.os.Handler
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class DelayedDismissTask(
    private val requestsEnabled: BooleanRef,
    private val requestToken: Int,
    private val activeToken: IntRef,
    private val loading: BooleanRef,
    private val busy: () -> Unit,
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
            // busy runs last, after the timeout is cancelled and loading is false, so the proceed
            // step sees the gate idle.
            busy.invoke()
        }
    }
}
