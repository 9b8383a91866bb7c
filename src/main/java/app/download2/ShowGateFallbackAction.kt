/*
 * Acts as the fallback callback for the download gate, used when no ad is shown. Invoking it posts
 * a DelayedDismissTask on the activity's UI thread with the shared Ref holders. There, busy is the
 * caller's proceed step, and it runs only if the request is still active.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class ShowGateFallbackAction(
    private val activity: Activity,
    private val requestsEnabled: BooleanRef,
    private val requestToken: Int,
    private val activeToken: IntRef,
    private val loading: BooleanRef,
    private val busy: () -> Unit,
    private val timeoutRunnable: ObjectRef<Runnable?>,
    private val showManager: BooleanRef,
    private val handler: Handler,
    private val binding: SettingsBinding
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(
            DelayedDismissTask(
                requestsEnabled,
                requestToken,
                activeToken,
                loading,
                busy,
                timeoutRunnable,
                showManager,
                handler,
                binding
            )
        )
    }
}
