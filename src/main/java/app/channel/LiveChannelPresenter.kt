/*
 * Keeps the live player's controls in step with a handful of state flags. setPlaying, setLiveState
 * and the pending count all funnel into updateControlVisibility, which recomputes every view's
 * visibility from the full state instead of toggling single views. Timed work runs on one
 * main-thread handler. attachPlayer posts progressTask after 500 ms, scheduleAutoHide posts
 * autoHideTask after 3500 ms, and unbind cancels everything still queued. showActionSheet builds a
 * new dialog in code on every call. bindEngagement fills only the engagement views that are
 * currently assigned.
 */
package app.channel

import app.artwork.ViewUtils
import app.auth.BottomSheetShowListener
import androidx.core.content.ContextCompat
import app.databinding.LivePlayerBinding
import app.diagnostics.SwitchTask
import app.jobs.BaseActivity
import app.panel.ActionRunnable
import androidx.media3.common.Player
import app.reactions.EpisodeItemBinding
import app.ui2.ActionSheetDialog
import app.comments2.formatCount
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.ui.common.IconLabelView
import com.garvenix.orgs.ui.channel.categoryChip
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView
import androidx.media3.ui.DefaultTimeBar
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Drives the live player chrome of a channel: control visibility, the polled progress bar,
 * the in-player action sheet and the live reaction counts.
 */
class LiveChannelPresenter(
    val activity: BaseActivity,
    val binding: LivePlayerBinding,
    val onLikeClick: () -> Any?,
    val onShareClick: () -> Any?,
    val onReportClick: () -> Any?,
    val onReactionClick: (String) -> Any?,
    val onCopyLink: () -> Any?
) {
    /**
     * A null player makes updateProgress show an empty, disabled bar, and attachPlayer then posts
     * no progress task.
     */
    var player: Player? = null
    @set:JvmName("assignPlaying")
    var playing = false
    /**
     * While above zero, this keeps the top controls visible and replaces statusText in timeText
     * with a formatted count.
     */
    var pendingCount = 0
    var isLive = false
    var locked = false
    var expanded = false
    /**
     * Starts true so the controls show on first bind. scheduleAutoHide only arms while it is true.
     */
    var controlsShown = true
    /**
     * Shown in timeText only when pendingCount is zero.
     */
    var statusText = ""
    /**
     * All delayed tasks go through this main-looper handler so they run on the UI thread, and
     * unbind can cancel them together with removeCallbacksAndMessages(null).
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * unbind dismisses and clears it.
     */
    var actionSheet: ActionSheetDialog? = null

    /** The reactions sheet (SwitchTask kind 9) while it is open, so a second tap never stacks another. */
    var sheet: ActionSheetDialog? = null

    /**
     * The last values passed to bindEngagement, kept even when the reaction and viewer views are
     * absent.
     */
    var engagement: Repo.LiveEngagement? = null
    var engagementDisabled = false
    /**
     * Both views stay null until assigned. While null, bindEngagement skips the part of its work
     * that writes to them.
     */
    var reactionsBinding: EpisodeItemBinding? = null
    var viewersLabel: TextView? = null

    /**
     * Posted 500 ms after attachPlayer receives a non-null player, and removed first on every
     * attachPlayer call.
     */
    val progressTask = SwitchTask(21, this)
    /**
     * Added to the time bar tagged "live_progress" in init and removed from the same bar in
     * unbind.
     */
    val progressListener = PlayerTimeBarListener(0, this)

    /**
     * Queued by scheduleAutoHide with a 3500 ms delay; at most one copy is pending at a time.
     */
    val autoHideTask = ActionRunnable(11, this)

    // Accessibility labels of the reactions, in the order of buildReactionViews.
    val reactionLabelIds = listOf(
        R.string.comments_react_like,
        R.string.comments_react_love,
        R.string.comments_react_support,
        R.string.comments_react_angry,
        R.string.comments_react_sad,
        R.string.comments_react_laugh
    )

    /**
     * The time bar is found by tag, so a layout without a "live_progress" view simply gets no
     * listener. Both the subtitle button and the overlay open the action sheet.
     */
    init {
        binding.topControls.findViewWithTag<DefaultTimeBar>("live_progress")?.addListener(progressListener)

        binding.subtitleButton.setOnClickListener { showActionSheet() }
        binding.overlayView.setOnClickListener { showActionSheet() }
        binding.castButton.setOnClickListener { onLikeClick() }
    }

    /** Detaches the player and listeners and drops the dialog-bound views. */
    fun unbind() {
        // Removing the listener mirrors init. Clearing the handler cancels the progress task, the
        // auto-hide task and any other queued message.
        player = null
        binding.topControls.findViewWithTag<DefaultTimeBar>("live_progress")?.removeListener(progressListener)
        handler.removeCallbacksAndMessages(null)
        actionSheet?.dismiss()
        actionSheet = null
        reactionsBinding = null
        viewersLabel = null
    }

    /**
     * For example, setPlaying(true) shows the pause icon and hides castButton. In either direction
     * the controls are forced visible and the auto-hide timer restarts.
     */
    fun setPlaying(playing: Boolean) {
        this.playing = playing
        binding.qualityButton.apply {
            setImageResource(if (playing) R.drawable.ic_pause_circle else R.drawable.ic_play_circle)
            contentDescription = activity.getString(if (playing) R.string.a11y_pause else R.string.a11y_play)
        }
        ViewUtils.setVisible(binding.castButton, !playing)
        // The cast button's word stands under it in one wrapper, which shows and hides with it; the
        // sources control's word says what its tap (togglePlayback) does now.
        (binding.castButton.parent as? View)?.visibility = binding.castButton.visibility
        binding.frame.findViewWithTag<TextView>("live_sources_word")?.setText(if (playing) R.string.a11y_pause else R.string.a11y_play)
        controlsShown = true
        updateControlVisibility()
        scheduleAutoHide()
    }

    fun setLiveState(isLive: Boolean, locked: Boolean, expanded: Boolean) {
        // Auto-hide is re-armed only when a flag actually changes, so repeated calls with the same
        // state do not keep pushing the hide deadline back.
        val rearm = this.isLive != isLive || this.locked != locked || this.expanded != expanded
        this.isLive = isLive
        this.locked = locked
        this.expanded = expanded
        // scheduleAutoHide never arms when neither live nor locked, so the controls are forced
        // visible here.
        if (!isLive && !locked) controlsShown = true
        binding.nextButton.setImageResource(if (isLive) R.drawable.ic_live_on_tv else R.drawable.ic_live_off)
        binding.favoriteButton.setImageResource(if (this.isLive) R.drawable.ic_live_on_tv else R.drawable.ic_live_off)
        binding.nextButton.contentDescription = activity.getString(
            if (isLive) R.string.a11y_live_stop else R.string.a11y_live_start
        )
        binding.favoriteButton.contentDescription = binding.nextButton.contentDescription
        // The screen is kept on only while the frame is expanded and either live or locked. For
        // example, expanded=true, isLive=false, locked=true keeps it on.
        binding.frame.keepScreenOn = expanded && (isLive || locked)
        updateControlVisibility()
        if (rearm) scheduleAutoHide()
    }

    /**
     * With pendingCount=3 the text is post_live_time_status formatted with "3". The label is
     * visible while playing or while a count is pending.
     */
    fun updateStatusText() {
        binding.timeText.text = if (pendingCount > 0) {
            activity.getString(R.string.post_live_time_status, pendingCount.toString())
        } else {
            statusText
        }
        ViewUtils.setVisible(binding.timeText, playing || pendingCount > 0)
    }

    fun updateControlVisibility() {
        // Every call rebuilds all visibilities from the frame's collapsed state and the flags, so
        // the order in which setters run does not matter. A collapsed frame hides the player, the
        // overlay and both control rows.
        val collapsed = binding.frame.collapsed
        val expandedControls = !collapsed
        ViewUtils.setVisible(binding.playerView, expandedControls)
        // A pending count keeps the top bar visible even after controlsShown turns false.
        ViewUtils.setVisible(binding.topControls, expandedControls && (controlsShown || pendingCount > 0))
        ViewUtils.setVisible(binding.categoryChip, false)
        ViewUtils.setVisible(binding.nextButton, false)
        ViewUtils.setVisible(binding.audioButton, false)
        ViewUtils.setVisible(binding.fullscreenButton, false)
        ViewUtils.setVisible(binding.lockButton, false)
        updateStatusText()
        ViewUtils.setVisible(binding.overlayView, expandedControls)
        ViewUtils.setVisible(binding.loadingView, expandedControls && locked)
        // The bottom controls and the favorite button need shown controls, an expanded frame and
        // no lock all at once.
        ViewUtils.setVisible(binding.bottomControls, expandedControls && controlsShown && expanded && !locked)
        ViewUtils.setVisible(binding.favoriteButton, expandedControls && controlsShown && expanded && !locked)
    }

    fun updateProgress() {
        val player = this.player
        // With no player attached, duration, position and buffered position all read as zero.
        val duration = player?.getDuration() ?: 0L
        val position = player?.getCurrentPosition() ?: 0L
        val bufferedPosition = player?.getBufferedPosition() ?: 0L
        val seekable = player != null && player.isCurrentMediaItemSeekable()
        // An unknown or non-positive duration shows an empty, disabled bar.
        val timeline = if (duration <= 0L) {
            TimelineState(0L, 0L, 0L, false)
        } else {
            // Position and buffered position are clamped to 0 and duration before
            // they reach the bar.
            TimelineState(
                duration,
                position.coerceIn(0L, duration),
                bufferedPosition.coerceIn(0L, duration),
                seekable
            )
        }
        binding.topControls.findViewWithTag<DefaultTimeBar>("live_progress")?.apply {
            setDuration(timeline.duration)
            setPosition(timeline.position)
            setBufferedPosition(timeline.bufferedPosition)
            isEnabled = timeline.enabled
        }
        // The edge marker shows only when a player is attached and the timeline duration is zero.
        // For example, a reported duration of -1 produces a zero timeline and a visible marker.
        binding.topControls.findViewWithTag<View>("live_edge_marker")?.visibility =
            if (player == null || timeline.duration != 0L) View.GONE else View.VISIBLE
    }

    fun scheduleAutoHide() {
        // Removing the task first keeps at most one pending. The new task is posted only while
        // controls are shown, the stream is live and the screen is unlocked.
        handler.removeCallbacks(autoHideTask)
        if (controlsShown && isLive && !locked) handler.postDelayed(autoHideTask, 3500L)
    }

    fun showActionSheet() {
        // No sheet is built for an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // The sheet's views are created in code and wrapped in a NestedScrollView, so a long list
        // of rows scrolls.
        actionSheet?.dismiss()
        val sheet = ActionSheetDialog(activity)
        actionSheet = sheet
        val scroll = NestedScrollView(activity, null)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                ViewUtils.dpToPx(activity, 16f),
                ViewUtils.dpToPx(activity, 10f),
                ViewUtils.dpToPx(activity, 16f),
                ViewUtils.dpToPx(activity, 20f)
            )
            setBackgroundResource(R.drawable.bg_rounded_surface)
        }
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(activity).apply {
            text = activity.getString(R.string.episode_playback_settings)
            textSize = 16f
            setTextColor(ContextCompat.getColor(activity, R.color.textPrimary))
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(TextView(activity).apply {
            text = "×"
            textSize = 25f
            gravity = Gravity.CENTER
            // A 48 dp minimum gives the single-glyph close button a full-size touch target.
            minWidth = ViewUtils.dpToPx(activity, 48f)
            minHeight = ViewUtils.dpToPx(activity, 48f)
            contentDescription = activity.getString(R.string.action_close)
            setTextColor(ContextCompat.getColor(activity, R.color.textMuted))
            setOnClickListener { sheet.dismiss() }
        })
        content.addView(header)

        // One tappable row of the sheet; tapping it closes the sheet and runs the action.
        fun addActionRow(@StringRes labelRes: Int, @DrawableRes iconRes: Int, action: () -> Any?) {
            content.addView(TextView(activity).apply {
                text = activity.getString(labelRes)
                textSize = 14f
                minHeight = ViewUtils.dpToPx(activity, 54f)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    ViewUtils.dpToPx(activity, 12f),
                    ViewUtils.dpToPx(activity, 8f),
                    ViewUtils.dpToPx(activity, 12f),
                    ViewUtils.dpToPx(activity, 8f)
                )
                setTextColor(ContextCompat.getColor(activity, R.color.textPrimary))
                setBackgroundResource(R.drawable.bg_clickable_card)
                setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
                compoundDrawablePadding = ViewUtils.dpToPx(activity, 12f)
                isFocusable = true
                setOnClickListener { sheet.dismiss(); action() }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = ViewUtils.dpToPx(activity, 8f) }
            })
        }

        addActionRow(R.string.comments_tab_post, R.drawable.ic_whatshot, onLikeClick)
        addActionRow(R.string.post_live_comment_us, R.drawable.ic_arrow_upward, onShareClick)
        addActionRow(R.string.post_action_report, R.drawable.ic_flag, onReportClick)
        // This row runs SwitchTask(9, this), the reactions sheet, rather than one of the constructor callbacks.
        addActionRow(R.string.reel_reactions, R.drawable.ic_comment, SwitchTask(9, this))
        addActionRow(R.string.post_action_copy_link, R.drawable.ic_play_circle, onCopyLink)
        scroll.addView(content)
        sheet.setContentView(scroll)
        // The show listener is attached before show(), so it is already in place for the first
        // display.
        sheet.setOnShowListener(
            BottomSheetShowListener(
                3,
                sheet
            )
        )
        sheet.show()
    }

    /**
     * Binds the live engagement counts: the viewers label, the reactions header and every
     * reaction button's count, enabled state and accessibility text.
     */
    fun bindEngagement(engagement: Repo.LiveEngagement?, disabled: Boolean) {
        this.engagement = engagement
        this.engagementDisabled = disabled
        viewersLabel?.let {
            // A null engagement shows "—" as the viewer count.
            val viewersText = engagement?.let { live -> formatCount(live.viewers) } ?: "—"
            it.text = activity.getString(R.string.comments_live_viewers, activity.getString(R.string.comments_tab_live), viewersText)
        }
        reactionsBinding?.let { host ->
            host.totalText.text = if (engagement == null) {
                activity.getString(R.string.reel_reactions)
            } else {
                activity.getString(R.string.reel_reactions_total, formatCount(engagement.total))
            }
            // The index pairs each entry with reactionLabelIds, so reordering buildReactionViews
            // requires reordering that list too.
            buildReactionViews(host).forEachIndexed { index, (key, view, countView) ->
                val countValue = engagement?.counts?.get(key)
                val countText = countValue?.let { formatCount(it) } ?: "—"
                countView.text = countText
                view.isEnabled = !disabled
                // A disabled dock is both dimmed to 0.7 alpha and made non-clickable.
                view.alpha = if (disabled) 0.7f else 1f
                view.contentDescription = activity.getString(
                    R.string.comments_reaction_counted,
                    activity.getString(reactionLabelIds[index]),
                    countValue?.toString() ?: "—"
                )
            }
        }
    }

    fun attachPlayer(player: Player?) {
        this.player = player
        // The old task is removed before the optional repost, and updateProgress runs right away
        // so the bar reflects the new player, or clears when the player is null.
        handler.removeCallbacks(progressTask)
        updateProgress()
        if (player != null) handler.postDelayed(progressTask, 500L)
    }

    /**
     * Shows [title] on the top bar and, on the second line, the server name and [category],
     * joining only the non-blank pieces with a "·" separator.
     */
    fun setTitleAndSubtitle(title: String, category: String?) {
        binding.titleText.text = title
        // For example, category "News" yields SOURCE_SERVER_NAME, then " · ", then "News". A null
        // or blank category leaves only the constant.
        binding.durationText.text = listOf(SOURCE_SERVER_NAME, category)
            .filter { !it.isNullOrBlank() }
            .joinToString(" \u00b7 ")
    }

    companion object {
        /** The six reaction buttons of the dock as (reaction key, button, count label). */
        fun buildReactionViews(d: EpisodeItemBinding): List<Triple<String, IconLabelView, IconLabelView>> {
            // Each triple uses the same view as both the button and the count label.
            return listOf(
                Triple("like", d.likeButton, d.likeButton),
                Triple("love", d.loveButton, d.loveButton),
                Triple("support", d.supportButton, d.supportButton),
                Triple("angry", d.angryButton, d.angryButton),
                Triple("sad", d.sadButton, d.sadButton),
                Triple("laugh", d.laughButton, d.laughButton)
            )
        }

        private const val SOURCE_SERVER_NAME = "Tivora"
    }
}
