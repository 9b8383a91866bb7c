/*
 * Runnable posted on each playback progress tick that decides whether the locked state is due. If
 * it is, it clears the ready flag and, unless loading, resets the views to the locked display with
 * the current position and total.
 */
package app.download2

import android.app.Activity
import android.view.View
import app.ads.AdManager
import app.ads.AdManager2
import app.databinding.SettingsBinding
import com.garvenix.orgs.R
import kotlin.jvm.internal.Ref

class StatusTask(
    private val cancelled: Ref.BooleanRef,
    private val position: Ref.IntRef,
    private val threshold: Int,
    private val maxCount: Int,
    private val forced: Ref.BooleanRef,
    private val attempt: Int,
    private val ready: Ref.BooleanRef,
    private val loading: Ref.BooleanRef,
    private val views: SettingsBinding,
    private val activity: Activity,
    private val total: Ref.IntRef
) : Runnable {
    override fun run() {
        if (cancelled.element) return
        // Past the threshold one tick suffices; otherwise the bound is the value c_2.o gives for
        // the configured required count with 2 and 10, capped at maxCount.
        val lockBase = if (position.element > threshold) 1 else
            minOf(maxCount, AdManager2.config.limits.requiredCount.coerceIn(2, 10))
        // Proceeds only when forced or when the attempt reaches the bound. For example, attempt 3
        // with a bound of 4 returns unless forced.
        if (!(forced.element || attempt >= lockBase)) return
        ready.element = false
        // The ready flag is already cleared even when loading stops the view update here.
        if (loading.element) return
        DownloadDialogs.setLoadingVisible(views, false)
        views.autoplaySwitch.visibility = View.GONE
        views.nameLabel.isEnabled = true
        views.nameLabel.alpha = 1f
        // Position 0 shows the config value; any other position shows the locked text.
        views.nameLabel.text =
            if (position.element == 0) AdManager.getConfigValue()
            else activity.getString(R.string.ad_locked)
        views.notificationsSwitch.text =
            activity.getString(R.string.ad_progress_state, position.element, total.element)
    }
}
