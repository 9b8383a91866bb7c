/*
 * Dispatches one no-argument callback chosen by an integer case, and each case casts the same
 * untyped payload to the type it expects and acts on it. A caller pairs a case number with its
 * matching object and hands the task to anything that accepts a () -> Any?, such as a posted or
 * scheduled task. invoke then runs only that case. Most cases return Unit, but some return a
 * value: the player position, a File, a renderer state, or null. No state is kept between calls
 * beyond the two constructor values.
 * Kinds 10 (ViewHolderBase) and 24 (AppTask), built by no file and naming classes that exist nowhere, are removed.
 */
package app.diagnostics

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import app.account.ProfileLoadContinuation
import app.actions.ActionClickListener
import app.ads.VipAdState
import app.auth.BottomSheetShowListener
import app.jobs.BaseActivity
import app.reactions.EpisodeItemBinding as BoxHeader
import app.channel.EngagementTracker
import app.channel.LiveChannelPresenter
import app.channel.ReactionBarController
import app.channel.SheetButtonClickListener
import app.comments.PlayerDialog
import app.detail.MediaPreviewDialog
import app.download.DownloadItem
import java.util.concurrent.Future as FileFuture
import app.library.UpdateGate
import app.matches.actions.ListHeaderHolder as MatchItemHolder
import app.matches.actions.MatchListFragment
import app.playback.SoftwareVideoRenderer
import app.ui2.NameBadgeAttacher as PromoManagerHolder
import radio.RadioChannelHolder
import app.ui.ActionSheetDialog
import ui.filter.FilterFragment
import app.util.PlayerStatus
import app.artwork.ViewUtils
import app.voice.PromoManager
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.GarveNixApp
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.model.SubscriptionMe
import com.garvenix.orgs.ui.account.ProfileActivity
import com.garvenix.orgs.ui.common.IconLabelView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.garvenix.orgs.R

/**
 * Runs one of several small callbacks on [payload]; [caseIndex] picks which one.
 */
class SwitchTask(
    val caseIndex: Int,
    val payload: Any?
) : () -> Any?, (Any?) -> Any?, Runnable, app.base.Action {

    // Callers also post the task (Runnable), hand it over as a one-argument callback whose
    // argument the cases don't read, or as a sheet action: each runs the same case.
    override fun run() {
        invoke()
    }

    override fun invoke(p1: Any?): Any? = invoke()

    override fun performAction() {
        invoke()
    }

    /**
     * Each branch casts payload to its own type, so a case number paired with a payload of another
     * type fails with ClassCastException; the cast is the only check.
     */
    override fun invoke(): Any? {
        return when (caseIndex) {

            0 -> {
                // Cancels any running upload job first. It uploads stored diagnostics with the
                // current time in seconds only when an owner can be built; with a null owner the
                // upload is skipped, but the job is still ensured and, if diagnostics has started,
                // rescheduled.
                val m = payload as Diagnostics
                m.uploadJob?.cancel()
                val owner = m.buildOwner()
                if (owner != null) {
                    m.eventStore.applyBinding(owner, Diagnostics.now())
                }
                m.ensureUploadJob()
                if (m.started) m.scheduleUpload()
                Unit
            }

            1 -> {
                val context = payload as Context
                context.startService(android.content.Intent(context, DownloadService::class.java))
                Unit
            }

            2 -> {
                val item = payload as DownloadItem
                // This is an identity check. The item counts as cancelled if it failed or if the
                // service map no longer holds this exact instance under its key, for example after
                // the entry was removed or replaced by a new item with the same key. The caller
                // then sees the cancellation as an IOException carrying "download_cancelled".
                if (item.cancelled || DownloadService.items[item.id] !== item) {
                    throw java.io.IOException("download_cancelled")
                }
                Unit
            }

            3 -> {
                // A null payload fails here with NullPointerException. The position is refreshed
                // only while playing; otherwise the stored value is returned unchanged.
                val ps = (payload as PlayerStatus?)!!
                if (ps.isPlaying) {
                    val last = ps.lastPosition
                    // The reported position never moves backwards.
                    val pos = runCatching { ps.player?.currentPosition?.toLong() ?: last }
                        .getOrDefault(ps.lastPosition)
                    // A throwing player read or a null player falls back to the stored position.
                    // Example: last 5000, player 4800 and lastPositionTickAt 6000 give max 5000,
                    // capped at 6000, so 5000 is stored; a reading of 7000 would be capped to
                    // 6000.
                    ps.lastPosition = maxOf(last, pos).coerceAtMost(ps.lastPositionTickAt)
                }
                ps.lastPosition
            }

            4 -> {
                val ctx = payload as ProfileActivity
                // Launches the profile load in the activity's lifecycle scope, so the coroutine is
                // cancelled when the activity is destroyed.
                ctx.lifecycleScope.launch(block = ProfileLoadContinuation(ctx, null))
                Unit
            }

            5 -> {
                val s = payload as PlayerDialog
                // The logged flag makes the shown report fire at most once, however often this case
                // runs. Hiding the progress bar happens every time, and runCatching swallows any
                // exception from it, including a failed cast.
                if (!s.logged) {
                    s.logged = true
                    s.logListener?.reportShown()
                }
                runCatching {
                    s.viewBinding?.let { (it.progressBar as ProgressBar).visibility = View.GONE }
                }
                Unit
            }

            6 -> {
                val f = payload as FilterFragment
                f.loadPosters(true)
                Unit
            }

            7 -> {
                val tracker = payload as EngagementTracker
                // Heartbeats go out only while the tracker is running, so a task that fires after
                // it stops does nothing.
                if (tracker.active) tracker.sendHeartbeat()
                Unit
            }

            8 -> {
                val v = payload as ReactionBarController
                if (v.visible) {
                    // After the login sheet: drops a stale result and fetches the reaction again,
                    // only while the host screen is in the foreground.
                    v.resetIfStale()
                    v.fetchReaction()
                }
                Unit
            }

            9 -> {
                val p = payload as LiveChannelPresenter
                val act = p.activity
                // Returns early when the activity is finishing or destroyed, because it can no
                // longer host a new dialog. It also returns early when a sheet is already showing,
                // so repeated calls never stack two sheets.
                if (act.isFinishing || act.isDestroyed) return Unit
                if (p.sheet?.isShowing == true) return Unit

                val sheet = ActionSheetDialog(act)
                val root = act.layoutInflater.inflate(2131558682, null, false)

                // Each required view is looked up in the inflated layout. A missing one throws
                // NullPointerException naming the resource, so the sheet is never shown
                // half-built.
                val firstIcon = ViewBindings.findChildViewById<ImageView>(root, R.id.subtitle_button)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131362098)}")
                val secondIcon = ViewBindings.findChildViewById<ImageView>(root, R.id.second_icon_2)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131362136)}")
                val firstButton = ViewBindings.findChildViewById<IconLabelView>(root, R.id.first_button)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131363068)}")
                val secondButton = ViewBindings.findChildViewById<IconLabelView>(root, R.id.second_button)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131363069)}")
                val thirdButton = ViewBindings.findChildViewById<IconLabelView>(root, R.id.third_button)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131363070)}")
                val fourthButton = ViewBindings.findChildViewById<IconLabelView>(root, R.id.fourth_button)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131363071)}")
                val fifthButton = ViewBindings.findChildViewById<IconLabelView>(root, R.id.fifth_button)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131363072)}")
                val sixthButton = ViewBindings.findChildViewById<IconLabelView>(root, R.id.sixth_button)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131363073)}")
                val label = ViewBindings.findChildViewById<TextView>(root, R.id.switch_task_label)
                    ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(2131363441)}")
                // The inflated root itself must be a LinearLayout; it becomes the content placed
                // under the live text.
                val content = root as LinearLayout

                val binding = BoxHeader(label, firstButton, secondButton, thirdButton, fourthButton, fifthButton, sixthButton)

                // A vertical wrapper stacks the live-status text above the inflated content. Its
                // 12 dp top and 20 dp bottom padding are converted to pixels for this activity.
                val wrapper = LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(2131230997)
                    setPadding(0, ViewUtils.dpToPx(act, 12f), 0, ViewUtils.dpToPx(act, 20f))
                }
                val liveText = TextView(act).apply {
                    setTextColor(ContextCompat.getColor(act, 2131100504))
                    textSize = 12f
                    setPadding(ViewUtils.dpToPx(act, 16f), ViewUtils.dpToPx(act, 8f), ViewUtils.dpToPx(act, 16f), 0)
                }
                wrapper.addView(liveText)
                wrapper.addView(content)

                // The second icon is wired to SheetButtonClickListener action 0 and the first icon
                // to action 1. Every reaction view from buildReactionViews gets
                // ActionClickListener case 8 with its own reaction type.
                secondIcon.setOnClickListener(SheetButtonClickListener(sheet, p, 0))
                firstIcon.setOnClickListener(SheetButtonClickListener(sheet, p, 1))
                LiveChannelPresenter.buildReactionViews(binding).forEach { (type, view) ->
                    view.setOnClickListener(ActionClickListener(p, 8, type))
                }

                // The wrapper sits in a NestedScrollView so tall content can scroll inside the
                // sheet.
                val sheetRoot = NestedScrollView(act, null).apply { addView(wrapper) }
                sheet.setContentView(sheetRoot)
                // The sheet, binding and live text are stored on the presenter before
                // bindEngagement runs. The isShowing check above relies on p.sheet being set
                // here.
                p.sheet = sheet
                p.reactionsBinding = binding
                p.viewersLabel = liveText
                p.bindEngagement(p.engagement, p.engagementDisabled)
                // The dismiss and show listeners are attached before show(), so the first show
                // event reaches its listener.
                sheet.setOnDismissListener(SheetButtonClickListener(sheet, p, 2))
                sheet.setOnShowListener(BottomSheetShowListener(2, sheet))
                sheet.show()
                Unit
            }

            11 -> {
                // A null window is accepted and ignored. Otherwise, passing a null listener
                // removes any inset listener from the decor view.
                val window = payload as Window?
                if (window != null) {
                    ViewCompat.setOnApplyWindowInsetsListener(window.decorView, null)
                }
                Unit
            }

            12 -> {
                // Returns the future's result cast to File; a non-File result fails with
                // ClassCastException.
                val e = payload as FileFuture<*>
                e.get() as File
            }

            13 -> {
                val holder = payload as PromoManagerHolder
                holder.updateAnimation()
                Unit
            }

            14 -> {
                val m = payload as PromoManager
                m.dialog = null
                // Clears the pending request and blocks retries for 60 seconds on the class-level
                // field. The time is measured with elapsedRealtime, so wall-clock changes do not
                // affect it. For example, at 100000 ms since boot, retryAfter becomes 160000.
                PromoManager.retryAfter = SystemClock.elapsedRealtime() + 60_000L
                Unit
            }

            15 -> {
                val s = payload as MediaPreviewDialog
                // Hides the progress bar only while the dialog is not closed, and any failure is
                // swallowed.
                if (!s.released) {
                    runCatching {
                        s.binding?.let { (it.progressBar as ProgressBar).visibility = View.GONE }
                    }
                }
                Unit
            }

            16 -> {
                val item = payload as MatchItemHolder
                (item.binding.logo as ImageView).visibility = View.GONE
                Unit
            }

            17 -> {
                val ml = payload as MatchListFragment
                ml.loadMatches(true)
                Unit
            }

            18 -> {
                val bn = payload as BaseActivity
                // Returns null rather than Unit, unlike most cases.
                bn.reportFullyDrawn()
                null
            }

            19 -> {
                val vr = payload as SoftwareVideoRenderer
                // Returns the renderer's current state as the task result.
                vr.state
            }

            20 -> {
                val nd = payload as View
                // Simulates a click, which runs the view's click listener.
                nd.performClick()
                Unit
            }

            21 -> {
                // The live player's progress tick (LiveChannelPresenter.progressTask): refresh the
                // bar and tick again while a player stays attached.
                if (payload is app.channel.LiveChannelPresenter) {
                    payload.updateProgress()
                    if (payload.player != null) payload.handler.postDelayed(this, 500L)
                    return Unit
                }
                val rch = payload as RadioChannelHolder
                rch.bindViews()
                Unit
            }

            22 -> {
                val scope = payload as CoroutineScope
                // Cancels the whole scope, so every coroutine launched in it is cancelled too.
                scope.cancel()
                Unit
            }

            23 -> {
                val dialog = payload as Dialog
                // The dialog is dismissed only when the update is not mandatory, so a mandatory
                // update dialog stays on screen. runCatching swallows errors such as a dismiss
                // after the window is gone.
                if (!UpdateGate.isMandatory) {
                    runCatching { dialog.dismiss() }
                }
                Unit
            }

            else -> {
                // Every caseIndex outside 0 to 24, including negatives, lands here and expects a
                // SubscriptionMe. Ads are disabled only when the subscription is both active and
                // ads_off; any other combination passes false.
                val sm = payload as SubscriptionMe
                VipAdState.setAdsDisabled(sm.subscription.active && sm.subscription.ads_off)
                Unit
            }

        }
    }
}
