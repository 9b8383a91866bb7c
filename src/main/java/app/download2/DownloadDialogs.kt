/*
 * Helpers shared by the download sheets: sizes in dp, the sheet manager, the rows of the choice
 * lists and the snapshot entries of the downloads list, the quality picker and the chooser that
 * opens a finished file.
 */
package app.download2

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.ads.AdManager
import app.databinding.SettingsBinding
import app.download.DownloadItem
import app.library.SessionStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Source
import com.google.android.material.bottomsheet.BottomSheetDialog

object DownloadDialogs {

    /** The one manager of the download sheets of every activity. */
    val sheetManager = SheetManager()

    fun dpToPxForActivity(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    // ---- Called by DownloadsFragment (its actions sheet) ----
    fun dpToPxForActivityAlt(context: Context, dp: Int): Int = dpToPxForActivity(context, dp)

    /** Walks the context wrappers down to the activity, or null when there is none. */
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current != null) {
            if (current is Activity) return current
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * Sources a download sheet may list: a url is needed, and YouTube sources (by type or by
     * address) are never playable here.
     */
    fun filterPlayableSources(sources: List<Source>): List<Source> =
        sources.filter { source ->
            source.url.isNotBlank() &&
                !source.type.equals("youtube", ignoreCase = true) &&
                !source.url.contains("youtube.com") &&
                !source.url.contains("youtu.be")
        }

    /**
     * The snapshot entry of a film or episode row: keyed by the download id, with the values the
     * row shows as content and the item itself as model.
     */
    fun createChoiceEntry(type: String, item: DownloadItem): DownloadsRowSnapshot =
        DownloadsRowSnapshot(
            type = type,
            key = item.id.toString(),
            content = listOf(
                item.title, item.sourceName, item.genre, item.thumbnailUrl, item.sourcePath,
                item.state, item.status, item.downloadedBytes, item.totalBytes
            ),
            model = item
        )

    /**
     * A choice row: a vertical layout with a title and a subtitle line, filled from [row] when one
     * is given.
     */
    fun createChoiceRow(context: Context, row: Row?): LinearLayout {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            minimumHeight = dpToPxForActivity(context, 56)
            val horizontal = dpToPxForActivity(context, 20)
            val vertical = dpToPxForActivity(context, 10)
            setPadding(horizontal, vertical, horizontal, vertical)
            val outValue = TypedValue()
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                setBackgroundResource(outValue.resourceId)
            }
        }
        layout.addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) })
        layout.addView(TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            alpha = 0.7f
        })
        if (row != null) bindChoiceRow(layout, row)
        return layout
    }

    /** Fills a row made by [createChoiceRow]; an empty subtitle hides its line. */
    fun bindChoiceRow(layout: LinearLayout, row: Row) {
        (layout.getChildAt(0) as TextView).text = row.title
        val subtitle = layout.getChildAt(1) as TextView
        subtitle.text = row.subtitle
        subtitle.visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Lets the user pick the stream quality of [title]. Returns the shown sheet, or null when no
     * live activity can host it; a pick calls [onPicked], any other dismissal [onCancel].
     */
    fun showQualitySheet(
        context: Context,
        title: String,
        choices: List<StreamChoice>,
        onCancel: () -> Unit,
        onPicked: (StreamChoice) -> Unit,
    ): Dialog? {
        val activity = findActivity(context) ?: return null
        if (activity.isFinishing || activity.isDestroyed || sheetManager.isSheetOpen(activity)) return null
        val dialog = BottomSheetDialog(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        list.addView(createChoiceRow(activity, Row(activity.getString(R.string.video_quality), title)))
        var picked = false
        for (choice in choices) {
            val subtitle = listOf(choice.deliveryKind, choice.audioVariant).filter { it.isNotBlank() }.joinToString(" · ")
            list.addView(createChoiceRow(activity, Row(choice.quality, subtitle)).apply {
                setOnClickListener {
                    picked = true
                    dialog.dismiss()
                    onPicked(choice)
                }
            })
        }
        dialog.setContentView(list)
        sheetManager.setDismissHandler({ if (!picked) onCancel() }, dialog, activity)
        return if (sheetManager.show(dialog)) dialog else null
    }

    /**
     * The task id of a download gate request: the points token the API hands out for the gate,
     * fetched in [scope]; blank when it fails or takes longer than the gate's timeout.
     */
    suspend fun awaitWithTimeout(scope: CoroutineScope): String {
        val token = scope.async(Dispatchers.IO) { fetchRewardTokenCoroutine() }
        return withTimeoutOrNull(AdManager.config.force.dlGateTimeoutSeconds * 1000L) { token.await() }
            ?: "".also { token.cancel() }
    }

    /** Takes back the gate's pending timeout (held in [timeout]) and clears its armed flag. */
    fun cancelPendingTimeout(timeout: Ref.ObjectRef<*>, armed: Ref.BooleanRef, handler: Handler, binding: SettingsBinding) {
        (timeout.element as? Runnable)?.let { handler.removeCallbacks(it) }
        timeout.element = null
        armed.element = false
    }

    /** Shows or hides the gate's loading indicator. */
    fun setLoadingVisible(binding: SettingsBinding, visible: Boolean) {
        binding.statusView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Ends a gate request: later callbacks of it see [done] set, its pending timeout is taken back
     * and the sheet closes; with [immediate] the download goes on through [onDone] at once.
     */
    fun finishUnlock(
        done: Ref.BooleanRef,
        activity: Activity,
        pending: Ref.ObjectRef<*>,
        handler: Handler,
        key: String,
        sheet: BottomSheetDialog,
        onDone: () -> Any?,
        immediate: Boolean,
    ) {
        done.element = true
        (pending.element as? Runnable)?.let { handler.removeCallbacks(it) }
        pending.element = null
        if (sheet.isShowing) sheet.dismiss()
        if (immediate && !activity.isFinishing && !activity.isDestroyed) onDone()
    }

    /**
     * The download unlock gate: VIP or an active points unlock go straight on to [onProceed];
     * otherwise a sheet offers a rewarded ad or spending points (showPointsCoroutine). The sheet
     * preloads the "download_gate" series of rewarded ads (RewardedSeriesManager, PlaybackCallbacks
     * its listener); with series units the ad button asks the series (GateStateCoroutine), else it
     * requests the single rewarded ad (ViewRefreshAction → tryInterstitialUnlock), whose fallback
     * is BlockStateAction. Closing the sheet ends the request.
     */
    fun showDownloadGate(activity: AppCompatActivity, key: String, onProceed: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed || sheetManager.isSheetOpen(activity)) return
        if (app.ads.VipAdState.isVipEnabled() || SessionStore.isDownloadPointsActive()) {
            onProceed()
            return
        }
        val binding = app.download2.inflateDownloadGate(activity.layoutInflater)
        val sheet = BottomSheetDialog(activity)
        val handler = Handler(Looper.getMainLooper())
        val done = Ref.BooleanRef()
        val activeToken = Ref.IntRef()
        val loading = Ref.BooleanRef()
        val canceled = Ref.BooleanRef()
        val blocked = Ref.BooleanRef()
        val armed = Ref.BooleanRef()
        val waiting = Ref.BooleanRef()
        val settled = Ref.BooleanRef()
        val timeout = Ref.ObjectRef<Runnable?>()
        val resetRef = Ref.ObjectRef<Runnable?>()
        val series = Ref.ObjectRef<Any?>()
        val resultDelivered = Ref.ObjectRef<(() -> Unit)?>()
        @Suppress("UNCHECKED_CAST") val pending = timeout as Ref.ObjectRef<Any?>
        val proceed: () -> Any? = { onProceed() }
        binding.oLogView.text = AdManager.config.force.gateTitle
        binding.oInfoView.text = AdManager.config.force.gateBody
        binding.nameLabel.text = AdManager.actionLabel()
        @Suppress("UNCHECKED_CAST") val jobs = arrayOf(timeout, series, resetRef) as Array<Ref.ObjectRef<app.home.HomeFragment?>>
        val position = Ref.IntRef()
        val total = Ref.IntRef().apply { element = AdManager.config.settings.maxCount }
        val maxReady = AdManager.config.limits.requiredCount
        val callbacks = PlaybackCallbacks(0, total.element, 0, binding, proceed, activity.lifecycleScope, sheet, activity, handler, key,
            done, waiting, settled, loading, armed, blocked, position, total, Ref.IntRef(), activeToken, jobs[0], jobs[1], jobs[2])
        val manager = app.ads.RewardedSeriesManager(activity, "download_gate", maxReady, callbacks)
        manager.maxAds = total.element
        series.element = manager
        val viewRefresh = ViewRefreshAction(done, activeToken, binding, activity, loading, timeout, handler, resultDelivered,
            canceled, blocked, armed, waiting, series, key, sheet, proceed, 0)
        binding.nameLabel.setOnClickListener {
            if (manager.adUnits.isEmpty()) {
                viewRefresh()
            } else if (!loading.element && !done.element) {
                waiting.element = true
                val token = ++activeToken.element
                activity.lifecycleScope.launch {
                    @Suppress("UNCHECKED_CAST")
                    GateStateCoroutine(done, token, activeToken, manager, binding, activity, this, timeout, loading, handler,
                        series as Ref.ObjectRef<(() -> Unit)?>, waiting, settled, armed, blocked, resetRef, key, sheet, onProceed).run()
                }
            }
        }
        binding.autoplaySwitch.setOnClickListener {
            binding.autoplaySwitch.visibility = View.GONE
            ToggleStateAction(canceled, blocked, done, activeToken, binding, activity, loading, timeout, handler, resultDelivered,
                armed, waiting, series, key, sheet) { onProceed() }()
        }
        binding.versionLabel.setOnClickListener {
            binding.versionLabel.isEnabled = false
            binding.versionLabel.alpha = 0.6f
            @Suppress("UNCHECKED_CAST")
            activity.lifecycleScope.launch { showPointsCoroutine(done, activity, binding, activity, pending as Ref.ObjectRef<Any>, handler, key, sheet, proceed) }
        }
        sheet.setContentView(binding.container)
        // Closing the sheet takes back a request still waiting for its ad, ends the gate and its series.
        sheetManager.setDismissHandler({
            ActivityCheckAction(done, activeToken.element, activeToken, pending, armed, handler, binding, 0)()
            done.element = true
            manager.destroy()
        }, sheet, activity)
        if (sheetManager.show(sheet)) {
            manager.prepare()
            activity.runOnUiThread(UpdateButtonsTask(done, series, manager, position, total.element, waiting, loading,
                total.element, Ref.BooleanRef(), binding, activity, total))
        }
    }

    // Members the series-ad gate files call (GateStateCoroutine, StateTask, ProgressPoller,
    // ViewRefreshAction, ToggleStateAction); their Ref arguments keep those files' positions.

    /**
     * The single rewarded ad of the gate (the "rewarded_interstitial" units, RewardedGateCoroutine):
     * a reward runs [onUnlock] through finishUnlock; no ad, or none within the gate's timeout, takes
     * the fallback (BlockStateAction).
     */
    fun tryInterstitialUnlock(
        done: Ref.BooleanRef, loading: Ref.BooleanRef, adOn: Ref.BooleanRef, activeToken: Ref.IntRef,
        binding: SettingsBinding, activity: Activity, blocked: Ref.BooleanRef, timeout: Ref.ObjectRef<*>, handler: Handler,
        result: Ref.ObjectRef<*>, armed: Ref.BooleanRef, waiting: Ref.BooleanRef, series: Ref.ObjectRef<*>, key: String,
        sheet: BottomSheetDialog, onUnlock: () -> Any?,
    ) {
        if (loading.element || done.element) return
        val token = ++activeToken.element
        @Suppress("UNCHECKED_CAST") val pending = timeout as Ref.ObjectRef<Any?>
        @Suppress("UNCHECKED_CAST") val resultDelivered = result as Ref.ObjectRef<(() -> Unit)?>
        val fallback = BlockStateAction(done, token, activeToken, pending, armed, handler, binding, activity, blocked, pending, key, sheet, onUnlock)
        resultDelivered.element = { finishUnlock(done, activity, pending, handler, key, sheet, onUnlock, true) }
        loading.element = true
        setLoadingVisible(binding, true)
        binding.notificationsSwitch.text = AdManager.config.force.gateLoading
        binding.nameLabel.isEnabled = false
        binding.nameLabel.alpha = 0.6f
        // No answer within the gate's timeout takes the fallback.
        val onTimeout = ResumeCheckAction(done, token, activeToken, Ref.ObjectRef<Any?>().apply { element = fallback }, pending, armed, handler, binding)
        val timer = Runnable { loading.element = false; onTimeout() }
        pending.element = timer
        armed.element = true
        handler.postDelayed(timer, AdManager.config.force.dlGateTimeoutSeconds * 1000L)
        (activity as AppCompatActivity).lifecycleScope.launch {
            @Suppress("UNCHECKED_CAST")
            RewardedGateCoroutine(done, token, activeToken, activity, this, loading, adOn, resultDelivered, timeout as Ref.ObjectRef<Runnable?>, armed, handler, binding) { fallback() }.run()
        }
    }

    /**
     * The series could not show its ad (none left to load, a show failed, or it is busy): the wait
     * for it ends and the single rewarded ad is asked instead, whose reward runs [onReward].
     */
    fun runUnlockAd(
        done: Ref.BooleanRef, armed: Ref.BooleanRef, blocked: Ref.BooleanRef, activeToken: Ref.IntRef,
        binding: SettingsBinding, activity: Activity, scope: CoroutineScope, waiting: Ref.BooleanRef, settled: Ref.BooleanRef,
        loading: Ref.BooleanRef, timeout: Ref.ObjectRef<*>, handler: Handler, series: Ref.ObjectRef<*>, resetRef: Ref.ObjectRef<*>,
        key: String?, sheet: BottomSheetDialog, onProceed: () -> Any?, onReward: () -> Unit,
    ) {
        cancelPendingTimeout(timeout, armed, handler, binding)
        loading.element = false
        waiting.element = false
        tryInterstitialUnlock(done, loading, Ref.BooleanRef(), activeToken, binding, activity, blocked, timeout, handler,
            Ref.ObjectRef<(() -> Unit)?>(), armed, settled, series, key.orEmpty(), sheet) { onReward() }
    }

    /** An ad of the series counted and more are due: the series shows its next one (when loaded). */
    fun retryUnlock(
        timeout: Ref.ObjectRef<*>, done: Ref.BooleanRef, waiting: Ref.BooleanRef, activeToken: Ref.IntRef, settled: Ref.BooleanRef,
        binding: SettingsBinding, activity: Activity, position: Ref.IntRef, limit: Ref.IntRef, scope: CoroutineScope,
        loading: Ref.BooleanRef, series: Ref.ObjectRef<*>, handler: Handler, armed: Ref.BooleanRef, blocked: Ref.BooleanRef,
        resetRef: Ref.ObjectRef<*>, key: String, sheet: BottomSheetDialog, onProceed: () -> Any?,
    ) {
        if (done.element) return
        waiting.element = true
        (series.element as? app.ads.RewardedSeriesManager)?.tryShow("")
    }

    /** The series' count as dots in the message line: one filled per ad watched, of [limit]. */
    fun updateProgressDots(binding: SettingsBinding, activity: Activity, limit: Ref.IntRef, position: Ref.IntRef) {
        val watched = position.element.coerceIn(0, limit.element)
        binding.oInfoView.text = "\u25CF".repeat(watched) + "\u25CB".repeat(limit.element - watched)
    }

    /** Opens [uri] in an app the user picks; [name] titles the chooser. */
    fun openMediaChooser(context: Context, uri: Uri, name: String, mimeType: String) {
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType.ifBlank { "*/*" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(view, name)
        if (findActivity(context) == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}

// The gate's tasks call these without the object's name.
internal fun cancelPendingTimeout(timeout: Ref.ObjectRef<*>, armed: Ref.BooleanRef, handler: Handler, binding: SettingsBinding) =
    DownloadDialogs.cancelPendingTimeout(timeout, armed, handler, binding)

internal fun setLoadingVisible(binding: SettingsBinding, visible: Boolean) = DownloadDialogs.setLoadingVisible(binding, visible)

internal fun finishUnlock(
    done: Ref.BooleanRef, activity: Activity, pending: Ref.ObjectRef<*>, handler: Handler, key: String,
    sheet: BottomSheetDialog, onDone: () -> Any?, immediate: Boolean,
) = DownloadDialogs.finishUnlock(done, activity, pending, handler, key, sheet, onDone, immediate)
