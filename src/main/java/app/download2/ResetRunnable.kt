/*
 * Ends a pending rewarded-ad wait on the settings screen and restores its controls. It shares its
 * flags, counter and manager with the code that scheduled it through Ref holders.
 */
package app.download2

import android.app.Activity
import app.ads.AdManager
import app.ads.RewardedSeriesManager
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref

internal class ResetRunnable(
    private val holder: Ref.ObjectRef<Runnable?>,
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val counter: Ref.IntRef,
    private val holderB: Ref.ObjectRef<*>,
    private val flagC: Ref.BooleanRef,
    private val flagD: Ref.BooleanRef,
    private val flagE: Ref.BooleanRef,
    private val flagF: Ref.BooleanRef,
    private val onDone: (() -> Unit)?,
    private val binding: SettingsBinding,
    private val activity: Activity,
) : Runnable {
    override fun run() {
        // The holder is cleared before any early return, so the stored runnable reference never
        // outlives this run.
        holder.element = null
        if (flagA.element) return
        // If flagA is set or flagB is clear, the wait has already ended. Clearing flagB makes any
        // second run a no-op.
        if (!flagB.element) return
        flagB.element = false
        counter.element++
        val rewarded = holderB.element as RewardedSeriesManager?
        if (rewarded != null) {
            rewarded.waitingForAd = false
            rewarded.ssvData = ""
        }
        flagC.element = false
        flagD.element = true
        DownloadDialogs.setLoadingVisible(binding, false)
        flagE.element = false
        flagF.element = false
        // A supplied onDone takes over restoring the UI. Without it, the name label is re-enabled,
        // made opaque and relabelled, and the switch text is reset from a string resource.
        if (onDone != null) {
            onDone.invoke()
        } else {
            val nb = binding.nameLabel
            nb.isEnabled = true
            nb.alpha = 1f
            nb.text = AdManager.actionLabel()
            binding.notificationsSwitch.text = activity.getString(2131886129)
        }
    }
}
