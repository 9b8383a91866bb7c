/*
 * Refreshes the settings label and switch text for one RewardedSeriesManager state. It stops early
 * if the run was cancelled, if the shared holder no longer points to this state, if the count
 * exceeds limit, or if either flag or the busy state is set. Otherwise it hides the loading
 * indicator and compares the ready queue size against a cap. It then records in enabledRef whether
 * the queue is still below that cap and picks the status text from the same comparison.
 */
package app.download2

import android.app.Activity
import app.ads.AdManager
import app.ads.AdManager2
import app.ads.RewardedSeriesManager
import app.databinding.SettingsBinding
import kotlin.jvm.internal.Ref

internal class UpdateButtonsTask(
    private val cancelledRef: Ref.BooleanRef,
    private val hostRef: Ref.ObjectRef<*>,
    private val state: RewardedSeriesManager,
    private val countRef: Ref.IntRef,
    private val limit: Int,
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val maxCount: Int,
    private val enabledRef: Ref.BooleanRef,
    private val binding: SettingsBinding,
    private val activity: Activity,
    private val totalRef: Ref.IntRef
) : Runnable {

    override fun run() {
        if (cancelledRef.element) return
        // Only update while this state is still the current one.
        if (hostRef.element !== state) return
        if (countRef.element > limit) return
        if (flagA.element || flagB.element || state.busy) return

        DownloadDialogs.setLoadingVisible(binding, false)

        val readySize = state.readyQueue.size
        // The configured count is clamped to 2..10 and then capped by maxCount; a setting of 15
        // with maxCount 4 becomes 10, then 4.
        val desired = AdManager2.config.settings.maxCount.coerceIn(2, 10)
        val limitNow = if (desired > maxCount) maxCount else desired

        enabledRef.element = readySize < limitNow
        binding.nameLabel.isEnabled = true
        binding.nameLabel.alpha = 1f

        // A count of zero shows the config value; any other count shows a fixed string resource.
        binding.nameLabel.setText(
            if (countRef.element == 0) AdManager.getConfigValue()
            else activity.getString(2131886127)
        )

        val status = if (readySize >= limitNow) {
            activity.getString(2131886136, countRef.element, totalRef.element)
        } else {
            activity.getString(2131886129)
        }
        binding.notificationsSwitch.text = status
    }
}
