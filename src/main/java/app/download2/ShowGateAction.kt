/*
 * Acts as the success callback for the rewarded download gate. When invoked, from any thread, it
 * posts a DismissRunnable to the activity's UI thread and passes along the same Ref holders. The
 * token and flag checks therefore read the values current when the runnable runs, not the values
 * from when this action was built.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class ShowGateAction(
    private val activity: Activity,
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
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(
            DismissRunnable(
                requestsEnabled,
                requestToken,
                activeToken,
                loading,
                canceled,
                resultDelivered,
                timeoutRunnable,
                showManager,
                handler,
                binding
            )
        )
    }
}
