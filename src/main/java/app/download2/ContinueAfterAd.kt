/*
 * The reward step GateStateCoroutine hands to DownloadDialogs.runUnlockAd with the gate's shared
 * Ref state: the unlock ad was watched, so the gate's request ends and the download goes on.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.databinding.SettingsBinding
import app.sheet.ActionSheetDialog
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class ContinueAfterAd(
    private val done: BooleanRef,
    private val activeToken: IntRef,
    private val binding: SettingsBinding,
    private val activity: Activity,
    private val loading: BooleanRef,
    private val timeoutRunnable: ObjectRef<Runnable?>,
    private val handler: Handler,
    private val series: ObjectRef<(() -> Unit)?>,
    private val waiting: BooleanRef,
    private val settled: BooleanRef,
    private val armed: BooleanRef,
    private val blocked: BooleanRef,
    private val resetRunnable: ObjectRef<Runnable?>,
    private val key: String?,
    private val sheet: ActionSheetDialog,
    private val onProceed: () -> Unit
) : () -> Unit {
    override fun invoke() {
        loading.element = false
        DownloadDialogs.finishUnlock(done, activity, timeoutRunnable, handler, key.orEmpty(), sheet, onProceed, true)
    }
}
