/*
 * Routes clicks from the player screen to PlayerActivity, with the integer given at construction
 * choosing one of about thirty actions for each instance. onClick switches on that code to toggle
 * overlays, open pickers and bottom sheets, stop or finish playback, or build popups in code. The
 * activity holds all shared state: branches read and write its fields and call its methods, and
 * the listener keeps only its two constructor values. Larger branches inflate a layout, look up
 * each required child and throw when one is missing, then attach adapters and callbacks and show
 * the sheet through the activity. Code 21 goes through showCastSheet, and code 15 places a popup
 * inside the visible window and registers watchers that are all handed to one cleanup routine when
 * the popup closes.
 */
package app.playback

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.v4.media.session.r_2
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.core.view.ViewCompat
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.MultiTypeAdapter
import app.artwork.ViewUtils
import app.cast.CastSessionHelper
import app.cast.CastDevicePicker
import app.cast.PickerAction
import androidx.core.content.ContextCompat
import app.databinding.ConstraintBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder as MaterialDialogBuilder
import app.download.RunnableTask
import app.download.SwitchTask
import app.download2.ChoiceClickListener
import app.jobs.DismissClickListener
import app.library.SessionStore
import app.menus.PopupItemClickListener
import app.popup.PopupGridBinding
import app.sheet.ActionSheetDialog
import app.task3.TaskRunnable
import app.ui.handlers.ClickHandler
import app.ui2.ActionCallback
import app.ui2.ChipAdapter
import app.ui2.PosterGridAdapter
import androidx.appcompat.widget.PopupMenu
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.ui.player.PlayerActivity
import ui.filter.DismissHandler
import ui.filter.PopupLifecycleObserver
import com.garvenix.orgs.R

/**
 * activity is the target of every branch, and action fixes the branch for the life of this
 * instance. Codes 12 and 13, 26 and 27, and 2 and 8 behave alike, and code 28 shares its behaviour
 * with any value outside 0 to 28.
 */
class PlayerClickListener2(
    val activity: PlayerActivity,
    val action: Int
) : View.OnClickListener {

    /**
     * Checks run in a fixed order. A current item with a playback controller ends the method after
     * one call, and active casting only toggles the loading state. With no connected session or a
     * blank URL, the device picker sheet is built. Only a connected session together with a
     * non-blank URL reaches the hand-off to the activity at the end.
     */
    private fun showCastSheet(view: View) {
        // The cases below this check are reached only when the current item is null or has no
        // playback controller.
        if (activity.currentItem?.playbackController != null) {
            activity.toastShort(activity.getString(R.string.no_ads_cost))
            return
        }
        // While casting, setLoadingVisible receives true when leftSideMenu is not VISIBLE
        // (visibility 0) and false when it is.
        if (activity.isCasting) {
            val binding = activity.binding
            activity.setLoadingVisible(binding.leftSideMenu.visibility != 0)
            return
        }
        // runCatching turns any exception from the cast context, session manager or session lookup
        // into null. A session that exists but is not connected is also mapped to null, so both
        // cases take the picker branch.
        val castSession = runCatching {
            CastSessionHelper.cachedContext.get()?.getSessionManager()?.getCurrentCastSession()

        }.getOrNull()?.takeIf { it.isConnected() }
        // A blank currentUrl opens the picker even when a session is connected, because there is
        // nothing to send to the receiver.
        if (castSession == null || activity.currentUrl.isBlank()) {
            // A picker stored earlier in downloadTask is dismissed before the new one is built,
            // and the new one takes its place in that field at the end of this branch.
            activity.downloadTask?.dismiss()
            // The picker gets four activity callbacks: state suppliers with codes 8 and 9, and
            // action handlers with codes 4 and 5.
            val picker = CastDevicePicker(
                activity,
                PlayerStateSupplier(activity, 8),
                PlayerActionHandler(activity, 4),
                PlayerActionHandler(activity, 5),
                PlayerStateSupplier(activity, 9)
            )
            // The sheet content is built in code as a vertical column (orientation 1), padded 18dp
            // on the sides and bottom and 14dp on top. Its background comes from the picker with
            // the dark colour and the value 24.
            val layout = LinearLayout(activity).apply {
                orientation = 1
                setPadding(picker.dpToPx(18), picker.dpToPx(14), picker.dpToPx(18), picker.dpToPx(18))
                background = picker.createRoundedBackground(CastDevicePicker.COLOR_DARK_BACKGROUND, 24)
            }
            // A small 40 by 4 dp bar, centred horizontally (gravity 1), sits 18dp above the header
            // row.
            val handle = View(activity).apply {
                background = picker.createRoundedBackground(CastDevicePicker.COLOR_SECONDARY_TEXT, 3)
            }
            layout.addView(handle, LinearLayout.LayoutParams(picker.dpToPx(40), picker.dpToPx(4)).apply {
                gravity = 1
                bottomMargin = picker.dpToPx(18)
            })
            // The header row is centred vertically (gravity 16). It holds a 48dp icon, a title
            // with weight 1 and zero width so it takes the remaining space, and a 48dp close
            // button.
            val row = LinearLayout(activity).apply { gravity = 16 }
            val castIcon = ImageView(activity).apply {
                setImageResource(2131231219)
                setColorFilter(CastDevicePicker.COLOR_ACCENT)
                setPadding(picker.dpToPx(10), picker.dpToPx(10), picker.dpToPx(10), picker.dpToPx(10))
                background = picker.createRoundedBackground(CastDevicePicker.COLOR_SURFACE, 16)
            }
            row.addView(castIcon, LinearLayout.LayoutParams(picker.dpToPx(48), picker.dpToPx(48)))
            // The colour -1 is opaque white as an ARGB int, and typeface style 1 is bold.
            val title = picker.createLabel(activity.getString(2131886256), 22f, -1).apply {
                setTypeface(typeface, 1)
            }
            row.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            // The close button shows the multiplication sign as its text. Its accessibility
            // description reuses the platform cancel string, and PickerAction code 2 decides what
            // a click does.
            val closeButton = picker.createButton("\u00d7", PickerAction(picker, 2)).apply {
                contentDescription = activity.getString(android.R.string.cancel)
            }
            row.addView(closeButton, LinearLayout.LayoutParams(picker.dpToPx(48), picker.dpToPx(48)))
            layout.addView(row)
            layout.addView(picker.createLabel(activity.getString(2131886299), 13f, CastDevicePicker.COLOR_SECONDARY_TEXT))
            // The status row places the picker's own progressBar and statusText. These views
            // belong to the picker and are only laid out here.
            val status = LinearLayout(activity).apply {
                gravity = 16
                setPadding(picker.dpToPx(4), picker.dpToPx(12), picker.dpToPx(4), picker.dpToPx(12))
            }
            status.addView(picker.progressBar, LinearLayout.LayoutParams(picker.dpToPx(26), picker.dpToPx(26)))
            status.addView(picker.statusText, LinearLayout.LayoutParams(0, -2, 1f))
            layout.addView(status)
            // The addView order is the top-to-bottom order on screen: permission button, device
            // scroll area fixed at 160dp, emptyText and rescan button, all owned by the picker.
            layout.addView(picker.permissionButton, LinearLayout.LayoutParams(-1, -2))
            layout.addView(picker.scrollView, LinearLayout.LayoutParams(-1, picker.dpToPx(160)))
            layout.addView(picker.emptyText)
            layout.addView(picker.rescanButton, LinearLayout.LayoutParams(-1, -2).apply { topMargin = picker.dpToPx(8) })
            // A second full-width button uses PickerAction code 3 and sits 10dp below the rescan
            // button. A small label follows it at 12sp.
            layout.addView(picker.createButton(activity.getString(2131886280), PickerAction(picker, 3)), LinearLayout.LayoutParams(-1, -2).apply { topMargin = picker.dpToPx(10) })
            layout.addView(picker.createLabel(activity.getString(2131886296), 12f, CastDevicePicker.COLOR_SECONDARY_TEXT))
            // The whole column is wrapped in a ScrollView, so all of it can still be reached when
            // the dialog is shorter than its content.
            val scrollView = ScrollView(activity)
            scrollView.addView(layout)
            val dialog = picker.dialog
            dialog.setContentView(scrollView)
            // When the dialog closes, DismissHandler code 8 receives the picker.
            dialog.setOnDismissListener(DismissHandler(8, picker))
            dialog.show()
            // The picker's routeCallback is attached to the activity lifecycle only after the
            // dialog has been shown.
            activity.lifecycle.addObserver(picker.routeCallback)
            // updateHeight runs after show(), and the behaviour state 3 is set after that, so the
            // state applies to the height just computed.
            picker.updateHeight()
            dialog.getBehavior().setState(3)
            // Colour 0 is fully transparent. It clears that container's background so the column's
            // own background is what shows.
            dialog.findViewById<View>(2131362320)?.setBackgroundColor(0)
            // Window styling is applied only when the dialog has a window. The navigation bar
            // takes the same dark colour as the sheet.
            dialog.window?.let { window ->
                window.setBackgroundDrawableResource(android.R.color.transparent)
                window.navigationBarColor = CastDevicePicker.COLOR_DARK_BACKGROUND
                val decorView = window.decorView
                // The navigation bar's icons turn light, to match the dark navigation bar set above.
                WindowCompat.getInsetsController(window, decorView).isAppearanceLightNavigationBars = false
            }
            // TaskRunnable code 29 is queued on the column's message loop, so it runs after this
            // method returns and the dialog is already showing.
            layout.post(TaskRunnable(29, picker))
            // Storing the picker here lets the next call through this branch dismiss it first.
            activity.downloadTask = picker
            return
        }
        // This point is reached only with a connected session and a non-blank currentUrl.
        val castMeta = castSession.getRemoteMediaClient()
        // streamUrl is null when there is no remote media client or no media info. A null
        // contentId becomes the empty string.
        val streamUrl = castMeta?.getMediaInfo()?.let { it.contentId ?: "" }
        // The flag is true when the receiver holds something other than currentUrl. A null
        // streamUrl also compares unequal to the non-blank URL, so an idle receiver counts as
        // different. For example, a contentId of X with currentUrl Y gives true.
        activity.onCastSessionStarted(castSession, streamUrl != activity.currentUrl)
    }

    /**
     * Every branch returns, so one click performs exactly one action. The clicked view is used
     * only by code 21.
     */
    override fun onClick(view: View) {
        val activity = activity
        when (action) {
            // Codes 0 and 1 form a pair. Code 0 sets isAttached, shows episodeList and
            // favoriteButton, and shows a toast. Code 1 clears the flag, hides both views and lets
            // the overlay return. Codes 6 and 17 both read this flag.
            0 -> {
                activity.isAttached = true
                activity.hideSeekLabels()
                ViewUtils.setVisible(activity.binding.episodeList, true)
                ViewUtils.setVisible(activity.binding.favoriteButton, true)
                ViewUtils.showToast(activity, activity.getString(R.string.player_click_listener_toast))
                return
            }
            1 -> {
                activity.isAttached = false
                ViewUtils.setVisible(activity.binding.favoriteButton, false)
                ViewUtils.setVisible(activity.binding.episodeList, false)
                activity.showOverlayIfIdle()
                return
            }
            2 -> {
                activity.showServerPicker()
                return
            }
            // Launches pickSub with the any-type MIME pattern. Any exception from the launch is
            // swallowed by runCatching, so the click then does nothing. Code 17's sheet reuses
            // this action for its subtitle link.
            3 -> {
                runCatching { activity.pickSub.launch("*/*") }
                return
            }
            // The hide callback is cancelled first in every case. A pending currentServer pair
            // starts the interstitial-then-play flow with its first and second values. Failing
            // that, locked controls are unlocked, the settings panel is hidden and the player
            // seeks with (5, 0L) before resuming. Otherwise only the panel is hidden.
            4 -> {
                activity.cancelHideCallback()
                val current = activity.currentServer
                if (current != null) {
                    activity.showInterstitialThenPlay(current.first, current.second)
                } else if (activity.controlsLocked) {
                    activity.controlsLocked = false
                    activity.hideSettingsPanel()
                    val player = activity.player
                    // With no player, controls are still unlocked and the panel hidden, but
                    // nothing is seeked or resumed. The player seeks to the start before
                    // play-when-ready is set.

                    if (player != null) {
                        player.seekTo(0L)
                        player.setPlayWhenReady(true)
                        activity.showOverlayIfIdle()
                    }
                } else {
                    activity.hideSettingsPanel()
                }
                return
            }
            5 -> {
                activity.finish()
                return
            }
            // When attached, favoriteButton flips between VISIBLE (0) and GONE (8), and any other
            // value such as INVISIBLE becomes VISIBLE. When not attached, fullscreen mode hides
            // the seek labels and otherwise the overlay is shown.
            6 -> {
                if (activity.isAttached) {
                    val budget = activity.binding.favoriteButton
                    budget.visibility = if (budget.visibility == 0) 8 else 0
                } else if (activity.fullscreenEnabled) {
                    activity.hideSeekLabels()
                } else {
                    activity.showOverlayIfIdle()
                }
                return
            }
            7 -> {
                activity.onExitRequested()
                return
            }
            8 -> {
                activity.showServerPicker()
                return
            }
            // Three views from sessionBundle become the sheet's content and two click targets. The
            // targets close the sheet through DismissClickListener codes 20 and 21.
            9 -> {
                val ctx = activity
                val inProgress = ActionSheetDialog(ctx)
                val sessionBundle = r_2.k(ctx.layoutInflater)
                inProgress.setContentView(sessionBundle.J as NestedScrollView)
                (sessionBundle.K as ImageView).setOnClickListener(DismissClickListener(inProgress, 20))
                (sessionBundle.I as TextView).setOnClickListener(DismissClickListener(inProgress, 21))
                ctx.showDialog(inProgress)
                return
            }
            // Codes 10 and 11 both stop playback and differ only in the boolean passed.
            10 -> {
                activity.onPlaybackStopped(true)
                return
            }
            11 -> {
                activity.onPlaybackStopped(false)
                return
            }
            12 -> {
                activity.finishOrReturn()
                return
            }
            13 -> {
                activity.finishOrReturn()
                return
            }
            // Two different sheets can open here. With auto-play on and at least one season, a
            // season list with tabs opens. Otherwise a poster grid opens and is filled by a
            // coroutine. An empty seasons list always takes the grid path, even with auto-play on.
            14 -> {
                val ctx = activity
                if (ctx.autoPlayEnabled && ctx.seasons.isNotEmpty()) {
                    val sheet = ActionSheetDialog(ctx)
                    // Each required child is found by id. A missing one throws
                    // NullPointerException naming that resource, so a layout that drops an id
                    // fails when the sheet opens.
                    val root = ctx.layoutInflater.inflate(2131558665, null, false)
                    val recyclerView = ViewBindings.findChildViewById<FocusSafeRecyclerView>(root, R.id.recycler_view_3)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131362443))
                    val tabsLayout = ViewBindings.findChildViewById<LinearLayout>(root, R.id.tabs_layout)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363165))
                    val closeButton = ViewBindings.findChildViewById<ImageView>(root, R.id.close_button_3)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363208))
                    val titleText = ViewBindings.findChildViewById<TextView>(root, R.id.title_text_3)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363209))
                    // selectListBinding bundles the root and its four children so renderSeasonTabs
                    // can work on them together.
                    val selectListBinding = r_2(root as LinearLayout, recyclerView, tabsLayout, closeButton, titleText)
                    sheet.setContentView(root)
                    closeButton.setOnClickListener(DismissClickListener(sheet, 22))
                    // The list height is fixed at 58% of the screen height in pixels. A 2000px
                    // screen gives (2000 * 0.58).toInt() = 1160px.
                    recyclerView.layoutParams = recyclerView.layoutParams.apply {
                        height = (ctx.resources.displayMetrics.heightPixels * 0.58f).toInt()
                    }
                    recyclerView.isNestedScrollingEnabled = true
                    // indexHolder starts at the activity's seasonIndex, and the same instance goes
                    // to both ActionCallback and renderSeasonTabs, so the two share one holder.
                    val indexHolder = kotlin.jvm.internal.Ref.IntRef()
                    indexHolder.element = ctx.seasonIndex
                    val adapter = ChipAdapter(ActionCallback(sheet, ctx, indexHolder))
                    // The list is vertical (orientation 1) and not reversed.
                    recyclerView.layoutManager = LinearLayoutManager(ctx, 1, false)
                    recyclerView.adapter = adapter
                    PlayerActivity.renderSeasonTabs(ctx.seasonIndex, adapter, selectListBinding, ctx, indexHolder)
                    ctx.showDialog(sheet)
                    return
                }
                val sheet = ActionSheetDialog(ctx)
                val root = ctx.layoutInflater.inflate(2131558675, null, false)
                val messageText = ViewBindings.findChildViewById<TextView>(root, R.id.error_view)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131362411))
                val recyclerView = ViewBindings.findChildViewById<FocusSafeRecyclerView>(root, R.id.posters_recycler)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131362586))
                val closeButton = ViewBindings.findChildViewById<ImageView>(root, R.id.close_button_3)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363208))
                val titleText = ViewBindings.findChildViewById<TextView>(root, R.id.title_text_3)
                    ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363209))
                val gridBinding = PopupGridBinding(root as LinearLayout, messageText, recyclerView, closeButton, titleText)
                sheet.setContentView(root)
                closeButton.setOnClickListener(DismissClickListener(sheet, 23))
                titleText.setText(ctx.getString(2131887202))
                // Height -2 is WRAP_CONTENT, so this grid sizes to its items, unlike the fixed 58%
                // season list.
                recyclerView.layoutParams = recyclerView.layoutParams.apply {
                    height = -2
                }
                // The adapter starts with null data and is filled by the coroutine launched after
                // the sheet is shown.
                val adapter = PosterGridAdapter(null, PlayerChoiceHandler(sheet, ctx))
                recyclerView.layoutManager = GridLayoutManager(ctx, ViewUtils.gridColumns(ctx))
                recyclerView.adapter = adapter
                ctx.showDialog(sheet)
                // loadSeasons receives this adapter and gridBinding, so its results
                // land in this sheet. It is launched in the activity's coroutineScope.
                ctx.coroutineScope.launch { ctx.loadSeasons(adapter, gridBinding) }
                return
            }
            // This branch needs at least two quality options and a player. The popup anchors to
            // qualityButton, or to shareButton when the first is not showing. Whenever the popup
            // ends up not shown after an anchor was found, the hide timer is scheduled again at
            // the end.
            15 -> {
                val options = activity.getQualityOptions()
                if (options.size >= 2) {
                    val player = activity.player
                    if (player != null) {
                        // Index, list and current tracks are read now and passed to
                        // TrackSelectionCallback, which therefore acts on the state at the moment the
                        // popup opened.
                        val qualityIndex = activity.qualityIndex
                        val qualityList = activity.qualityList
                        val tracks = player.currentTracks

                        val anchor: View = if (PlayerUtils.isVisibleOnScreen(activity.binding.qualityButton)) {
                            activity.binding.qualityButton
                        } else {
                            // If neither anchor is showing, the branch returns before touching the
                            // hide timer.
                            activity.binding.shareButton.takeIf { PlayerUtils.isVisibleOnScreen(it) } ?: return
                        }
                        // The hide timer is paused while the popup is open. onDismiss,
                        // PlayerStateSupplier code 5, is handed to cleanup.
                        activity.handler.removeCallbacks(activity.hideControlsRunnable)
                        val labels = options.map { it.label }
                        val selected = activity.selectedQualityIndex(options)
                        val onDismiss = PlayerStateSupplier(activity, 5)
                        val pick = TrackSelectionCallback(activity, player, activity.destroyCount, qualityList, tracks, options)
                        val onSelect = { index: Int -> pick(index); Unit }
                        // The activity must be alive, the anchor still showing, the lifecycle at
                        // least STARTED and at least two labels present. If any check fails, the
                        // popup is skipped and the hide timer is rescheduled.
                        if (!activity.isFinishing && !activity.isDestroyed && PlayerUtils.isVisibleOnScreen(anchor)) {
                            val lifecycle = activity.lifecycle
                            if (lifecycle.currentState >= Lifecycle.State.STARTED && labels.size >= 2) {
                                val rect = Rect()
                                anchor.getWindowVisibleDisplayFrame(rect)
                                val location = IntArray(2)
                                anchor.getLocationOnScreen(location)
                                // margin is 8dp. The frame must be wider than two margins, or the
                                // popup is skipped.
                                val margin = PlayerUtils.dpToPx(activity, 8)
                                val doubleMargin = margin * 2
                                if (rect.width() > doubleMargin) {
                                    // Content width is 208dp, capped at the frame width minus both
                                    // margins. With dp(208) = 624, dp(8) = 24 and a 500px frame,
                                    // the width is min(624, 452) = 452.
                                    val contentWidth = Math.min(PlayerUtils.dpToPx(activity, 208), rect.width() - doubleMargin)
                                    val itemsLayout = LinearLayout(activity)
                                    itemsLayout.orientation = 1
                                    itemsLayout.setPadding(
                                        PlayerUtils.dpToPx(activity, 4), PlayerUtils.dpToPx(activity, 4),
                                        PlayerUtils.dpToPx(activity, 4), PlayerUtils.dpToPx(activity, 4)
                                    )
                                    val popup = PopupWindow(activity)
                                    // Each label becomes a focusable row at least 48dp tall, up to
                                    // two lines and ellipsized at the end. The selected index gets
                                    // a check-mark prefix, its own colour resource and bold style.
                                    // A click hands popup, onSelect and the row index to
                                    // PopupItemClickListener.
                                    labels.forEachIndexed { index, label ->
                                        val item = TextView(activity)
                                        item.text = if (index == selected) "\u2713  $label" else label
                                        item.textSize = 14f
                                        item.setTextColor(ContextCompat.getColor(activity, if (index == selected) R.color.accent_color else R.color.text_color))
                                        item.setTypeface(item.typeface, if (index == selected) 1 else 0)
                                        // 8388627 is Gravity.START combined with CENTER_VERTICAL.
                                        item.gravity = 8388627
                                        item.minHeight = PlayerUtils.dpToPx(activity, 48)
                                        item.maxLines = 2
                                        item.ellipsize = TextUtils.TruncateAt.END
                                        item.setPadding(
                                            PlayerUtils.dpToPx(activity, 16), PlayerUtils.dpToPx(activity, 10),
                                            PlayerUtils.dpToPx(activity, 16), PlayerUtils.dpToPx(activity, 10)
                                        )
                                        item.isFocusable = true
                                        item.isClickable = true
                                        item.contentDescription = label
                                        val value = TypedValue()
                                        // The row background comes from the theme's
                                        // selectableItemBackground. If the attribute does not
                                        // resolve, the row keeps no background.
                                        if (activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
                                            item.setBackgroundResource(value.resourceId)
                                        }
                                        item.setOnClickListener(PopupItemClickListener(popup, onSelect, index, 1))
                                        itemsLayout.addView(item, LinearLayout.LayoutParams(-1, -2))
                                    }
                                    // The ScrollView does not stretch its child, so the list's own
                                    // measured height decides how tall the popup wants to be.
                                    val scroll = ScrollView(activity)
                                    scroll.isFillViewport = false
                                    scroll.addView(itemsLayout)
                                    // The list is measured with an EXACTLY spec at the content
                                    // width and an UNSPECIFIED height. measuredHeight is therefore
                                    // the full height of all rows before any cap.
                                    itemsLayout.measure(
                                        View.MeasureSpec.makeMeasureSpec(contentWidth, 1073741824),
                                        View.MeasureSpec.makeMeasureSpec(0, 0)
                                    )
                                    val left = rect.left
                                    val top = rect.top
                                    val right = rect.right
                                    val bottom = rect.bottom
                                    val anchorX = location[0]
                                    val anchorY = location[1]
                                    val anchorHeight = anchor.height
                                    val measuredHeight = itemsLayout.measuredHeight
                                    val maxPopupWidth = PlayerUtils.dpToPx(activity, 208)
                                    val maxPopupHeight = PlayerUtils.dpToPx(activity, 320)
                                    // minSpace of 56dp is the least room on one side that still
                                    // allows placement. The popup is capped at 208 by 320dp.
                                    val minSpace = PlayerUtils.dpToPx(activity, 56)
                                    val availableWidth = right - left - doubleMargin
                                    // Above the anchor when there is room there, otherwise below it.
                                    var placement: PopupPlacement? = null
                                    // Placement is skipped when there is no usable width, nothing
                                    // was measured, the anchor has no height, or the anchor top is
                                    // at or below the frame bottom.
                                    if (availableWidth > 0 && measuredHeight > 0 && anchorHeight > 0 && anchorY < bottom) {
                                        val anchorBottom = anchorHeight + anchorY
                                        // The anchor's bottom must also lie below the frame top,
                                        // or no placement is made.
                                        if (anchorBottom > top) {
                                            // space starts as the room above the anchor minus one
                                            // margin and is swapped for the room below if it falls
                                            // under minSpace. In px, with top 0, bottom 1000,
                                            // margin 24 and minSpace 168: anchorY 900 gives 876
                                            // above, so the popup goes above. anchorY 30 with
                                            // height 100 gives 6 above, so belowY = 154 and 822
                                            // below are used.
                                            var space = anchorY - top - margin
                                            val belowY = Math.max(anchorBottom, top) + margin
                                            val spaceBelow = bottom - belowY - margin
                                            val above = space >= minSpace
                                            if (!above) {
                                                space = spaceBelow
                                            }
                                            if (space >= minSpace) {
                                                val popupWidth = Math.min(maxPopupWidth, availableWidth)
                                                // Height is the smallest of the measured height,
                                                // 320dp and the chosen space. A taller list scrolls
                                                // inside the ScrollView.
                                                val popupHeight = Math.min(measuredHeight, Math.min(maxPopupHeight, space))
                                                // x follows the anchor's left edge, clamped to stay
                                                // one margin inside the frame. popupWidth never
                                                // exceeds availableWidth, so the upper bound is
                                                // never below the lower one and coerceIn does not
                                                // throw.
                                                val x = anchorX.coerceIn(left + margin, right - popupWidth - margin)
                                                // Above the anchor, the popup's bottom edge ends one
                                                // margin over the anchor top. Below it, the popup
                                                // starts at belowY, one margin under the anchor.
                                                val y = if (above) anchorY - popupHeight - margin else belowY
                                                placement = PopupPlacement(x, y, popupWidth, popupHeight)
                                            }
                                        }
                                    }
                                    // Without a placement, the popup is never shown and control
                                    // falls through to scheduleHideControls.
                                    if (placement != null) {
                                        popup.contentView = scroll
                                        val popupWidth = placement.width
                                        popup.width = popupWidth
                                        popup.height = placement.height
                                        // Being focusable lets key navigation reach the rows.
                                        // Being outside-touchable lets a touch outside close the
                                        // popup.
                                        popup.isFocusable = true
                                        popup.isOutsideTouchable = true
                                        popup.elevation = PlayerUtils.dpToPx(activity, 10).toFloat()
                                        val background = GradientDrawable()
                                        background.cornerRadius = PlayerUtils.dpToPx(activity, 12).toFloat()
                                        background.setColor(ContextCompat.getColor(activity, R.color.tint))
                                        background.setStroke(PlayerUtils.dpToPx(activity, 1), ContextCompat.getColor(activity, R.color.popup_stroke))
                                        popup.setBackgroundDrawable(background)
                                        // Four watchers are built around the popup: lifecycle,
                                        // anchor attach state, global layout and scroll. The last
                                        // two capture the anchor size, layout direction,
                                        // orientation, window token, location and frame as they
                                        // were at open time.
                                        val lifecycleObserver = PopupLifecycleObserver(1, popup)
                                        val detachListener = ViewAttachListener(0, popup)
                                        val rootView = anchor.rootView
                                        val viewTreeObserver = rootView.viewTreeObserver
                                        val anchorWidth = anchor.width
                                        val currentAnchorHeight = anchor.height
                                        val layoutDirection = anchor.layoutDirection
                                        val orientation = activity.resources.configuration.orientation
                                        val windowToken = anchor.windowToken
                                        val layoutListener = PopupLayoutListener(
                                            popup, anchor, windowToken, anchorWidth, currentAnchorHeight, layoutDirection,
                                            activity, orientation, location, rect
                                        )
                                        val scrollListener = PopupScrollDismisser(
                                            popup, anchor, windowToken, anchorWidth, currentAnchorHeight, layoutDirection,
                                            activity, orientation, location, rect
                                        )
                                        // dismissed is the same instance handed to every cleanup
                                        // call, both from the dismiss listener and from the
                                        // BadTokenException path.
                                        val dismissed = kotlin.jvm.internal.Ref.BooleanRef()
                                        popup.setOnDismissListener {
                                            PlayerUtils.removeLayoutListeners(
                                                dismissed, activity, lifecycleObserver, anchor, detachListener,
                                                viewTreeObserver, layoutListener, scrollListener, onDismiss
                                            )
                                        }
                                        // Registration comes after the dismiss listener is set.
                                        // Any later dismissal therefore reaches cleanup, which
                                        // receives every object registered here.
                                        lifecycle.addObserver(lifecycleObserver)
                                        anchor.addOnAttachStateChangeListener(detachListener)
                                        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                                        viewTreeObserver.addOnScrollChangedListener(scrollListener)
                                        // The popup content follows the root's layout direction.
                                        scroll.layoutDirection = rootView.layoutDirection
                                        var x = placement.x
                                        // In right-to-left layout (direction 1), x is mirrored
                                        // against the root width. With root 1080, x 100 and width
                                        // 600, the result is 380. The absolute gravity below then
                                        // measures it from the right edge.
                                        if (rootView.layoutDirection == 1) {
                                            x = rootView.width - x - popupWidth
                                        }
                                        // 8388659 is Gravity.TOP combined with START.
                                        // getAbsoluteGravity resolves START to LEFT or RIGHT from
                                        // the layout direction.
                                        val gravity = Gravity.getAbsoluteGravity(8388659, rootView.layoutDirection)
                                        // A successful show returns without rescheduling the hide
                                        // timer. A BadTokenException dismisses the popup, runs
                                        // cleanup directly, and falls through to
                                        // scheduleHideControls.
                                        try {
                                            popup.showAtLocation(anchor, gravity, x, placement.y)
                                            return
                                        } catch (e: WindowManager.BadTokenException) {
                                            popup.dismiss()
                                            PlayerUtils.removeLayoutListeners(
                                                dismissed, activity, lifecycleObserver, anchor, detachListener,
                                                viewTreeObserver, layoutListener, scrollListener, onDismiss
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // This line is reached only when no popup was shown, and it restores the
                        // hide timer that was removed above.
                        activity.scheduleHideControls()
                    }
                }
                return
            }
            // Whole speeds drop their decimal part, so 1.0 becomes 1× and 2.0 becomes 2×, while
            // 0.75 stays 0.75×.
            16 -> {
                val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
                val labels = speeds.map { value -> if (value == value.toInt().toFloat()) "${value.toInt()}×" else "${value}×" }.toTypedArray<String>()
                // The current speed is matched with a 0.001 tolerance. A speed not in the list
                // leaves the first entry, 0.5×, checked.
                var selected = 0
                for (index in speeds.indices) {
                    if (kotlin.math.abs(speeds[index] - activity.playbackSpeed) < 0.001f) {
                        selected = index
                        break
                    }
                }
                MaterialDialogBuilder(activity).apply {
                    setTitle(2131887195)
                    // ChoiceClickListener code 1 receives both arrays, so a chosen index maps to
                    // the same speed and label.
                    setSingleChoiceItems(labels, selected, ChoiceClickListener(activity, speeds, labels, 1))
                    show()
                }
                return
            }
            // The track and subtitle sheet opens only when isAttached is false. Otherwise the
            // click does nothing.
            17 -> {
                val ctx = activity
                if (!ctx.isAttached) {
                    val sheet = ActionSheetDialog(ctx)
                    val root = ctx.layoutInflater.inflate(2131558676, null, false)
                    // Every listed id must exist in the inflated layout. A missing one throws
                    // NullPointerException naming its resource before the sheet is shown.
                    val audioList = ViewBindings.findChildViewById<FocusSafeRecyclerView>(root, R.id.audio_list)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131361981))
                    val pickSubtitleText = ViewBindings.findChildViewById<TextView>(root, R.id.pick_subtitle_text)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131362091))
                    val closeButton = ViewBindings.findChildViewById<ImageView>(root, R.id.close_button_3)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363208))
                    ViewBindings.findChildViewById<TextView>(root, R.id.title_text_3)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363209))
                    val topRow = ViewBindings.findChildViewById<LinearLayout>(root, R.id.top_row)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363306))
                    val languageGroup = ViewBindings.findChildViewById<LinearLayout>(root, R.id.language_group)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363307))
                    val firstText = ViewBindings.findChildViewById<TextView>(root, R.id.first_text_2)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363308))
                    val secondText = ViewBindings.findChildViewById<TextView>(root, R.id.second_text_2)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363309))
                    val thirdText = ViewBindings.findChildViewById<TextView>(root, R.id.third_text_2)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363310))
                    val fourthText = ViewBindings.findChildViewById<TextView>(root, R.id.fourth_text)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363311))
                    val fifthText = ViewBindings.findChildViewById<TextView>(root, R.id.fifth_text)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363312))
                    val sixthText = ViewBindings.findChildViewById<TextView>(root, R.id.sixth_text)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363313))
                    val bottomRow = ViewBindings.findChildViewById<LinearLayout>(root, R.id.bottom_row)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363314))
                    val serverGroup = ViewBindings.findChildViewById<LinearLayout>(root, R.id.server_group)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363315))
                    ViewBindings.findChildViewById<LinearLayout>(root, R.id.txt_meta)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363316))
                    val sizeBar = ViewBindings.findChildViewById<SeekBar>(root, R.id.size_bar)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363317))
                    val subtitleList = ViewBindings.findChildViewById<FocusSafeRecyclerView>(root, R.id.subtitle_list)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363322))
                    val scrollView = ViewBindings.findChildViewById<NestedScrollView>(root, R.id.scroll_view_5)
                        ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(2131363468))
                    val binding = ConstraintBinding(
                        root as LinearLayout, audioList, pickSubtitleText, closeButton, topRow, languageGroup,
                        firstText, secondText, thirdText, fourthText, fifthText, sixthText,
                        bottomRow, serverGroup, sizeBar, subtitleList, scrollView
                    )
                    sheet.setContentView(root)
                    closeButton.setOnClickListener(DismissClickListener(sheet, 19))
                    // Height -2 makes the scroll area wrap its content.
                    scrollView.layoutParams = scrollView.layoutParams.apply {
                        height = -2
                    }
                    // Audio and subtitle lists get separate adapters, told apart by
                    // PlayerChoiceHandler codes 2 and 3. Both handlers also receive the sheet.
                    val audioAdapter = MultiTypeAdapter(PlayerChoiceHandler(ctx, sheet, 2))
                    val subtitleAdapter = MultiTypeAdapter(PlayerChoiceHandler(ctx, sheet, 3))
                    audioList.layoutManager = LinearLayoutManager(ctx, 1, false)
                    subtitleList.layoutManager = LinearLayoutManager(ctx, 1, false)
                    audioList.adapter = audioAdapter
                    subtitleList.adapter = subtitleAdapter
                    // The lists are populated right away. RunnableTask code 11 is then posted with
                    // the same two adapters to run 400 ms later.
                    PlayerActivity.populateTrackOptions(audioAdapter, ctx, subtitleAdapter)
                    ctx.handler.postDelayed(RunnableTask(ctx, audioAdapter, subtitleAdapter, 11), 400L)
                    // The subtitle link reuses action code 3 of this listener, which launches
                    // pickSub.
                    pickSubtitleText.setOnClickListener(PlayerClickListener2(ctx, 3))
                    // The seek bar shows subtitleSize minus 10, clamped to the bar's range. A size
                    // of 18 gives 8, a size of 6 gives 0, and anything above max + 10 gives max.
                    sizeBar.progress = (ctx.subtitleSize - 10f).toInt().coerceIn(0, sizeBar.max)
                    sizeBar.setOnSeekBarChangeListener(SubtitleSizeListener(ctx))
                    // buildOptionButtons takes a selected-index supplier, a container, the labels,
                    // the activity and a click handler. The three groups below follow the same
                    // shape.
                    PlayerActivity.buildOptionButtons(
                        PlayerStateSupplier(ctx, 6),
                        serverGroup,
                        listOf(
                            ctx.getString(2131887557),
                            ctx.getString(2131887558),
                            ctx.getString(2131887556)
                        ),
                        ctx,
                        PlayerActionHandler(ctx, 3)
                    )
                    // Colour choices: -1 is opaque white, and the rest are parsed from hex
                    // strings. SelectedIndexFinder code 2 and SubtitleStyleSetter code 2 both work
                    // on this list.
                    val styleOptions = listOf(
                        Pair(ctx.getString(2131887548), -1),
                        Pair(ctx.getString(2131887549), Color.parseColor("#FFEB3B")),
                        Pair(ctx.getString(2131887547), Color.parseColor("#7CFF7C")),
                        Pair(ctx.getString(2131887546), Color.parseColor("#7CE7FF"))
                    )
                    PlayerActivity.buildOptionButtons(
                        SelectedIndexFinder(2, ctx, styleOptions),
                        languageGroup,
                        styleOptions.map { it.first },
                        ctx,
                        SubtitleStyleSetter(2, ctx, styleOptions)
                    )
                    // Position choices pair labels with 0, 90, 160 and 225, read by finder code 3
                    // and setter code 0.
                    val positionOptions = listOf(
                        Pair(ctx.getString(2131887544), 0),
                        Pair(ctx.getString(2131887545), 90),
                        Pair(ctx.getString(2131887543), 160),
                        Pair(ctx.getString(2131887542), 225)
                    )
                    PlayerActivity.buildOptionButtons(
                        SelectedIndexFinder(3, ctx, positionOptions),
                        binding.positionGroup,
                        positionOptions.map { it.first },
                        ctx,
                        SubtitleStyleSetter(0, ctx, positionOptions)
                    )
                    // Resize choices map to 1, 2 and 0. The setter with code 1 is kept in
                    // resizeController before it is passed on.
                    val resizeOptions = listOf(
                        Pair(ctx.getString(2131887552), 1),
                        Pair(ctx.getString(2131887553), 2),
                        Pair(ctx.getString(2131887551), 0)
                    )
                    val resizeController = SubtitleStyleSetter(1, ctx, resizeOptions)
                    PlayerActivity.buildOptionButtons(
                        SelectedIndexFinder(1, ctx, resizeOptions),
                        binding.scaleGroup,
                        resizeOptions.map { it.first },
                        ctx,
                        resizeController
                    )
                    // Elapsed text is filled once before the option buttons are wired.
                    // SeekClickListener codes 0 to 4 each receive the same binding.
                    PlayerActivity.updateElapsedText(binding, ctx)
                    binding.firstOption.setOnClickListener(SeekClickListener(ctx, binding, 0))
                    binding.secondOption.setOnClickListener(SeekClickListener(ctx, binding, 1))
                    binding.thirdOption.setOnClickListener(SeekClickListener(ctx, binding, 2))
                    binding.fourthOption.setOnClickListener(SeekClickListener(ctx, binding, 3))
                    binding.fifthOption.setOnClickListener(SeekClickListener(ctx, binding, 4))
                    ctx.showDialog(sheet)
                }
                return
            }
            18 -> {
                activity.showSettingsDialog()
                return
            }
            // This branch needs a non-empty currentTrack or a currentItem, and a live activity.
            // Any cast dialog is closed and the hide timer paused first.
            19 -> {
                val ctx = activity
                if ((ctx.currentTrack.isNotEmpty() || ctx.currentItem != null) && !ctx.isFinishing && !ctx.isDestroyed) {
                    ctx.dismissCastDialog()
                    ctx.handler.removeCallbacks(ctx.hideControlsRunnable)
                    val tracks = ctx.currentTrack.toList()
                    val popup = PopupMenu(ctx, ctx.binding.shareButton)
                    // Each track's second value becomes a menu item whose id and order equal its
                    // index. With a current item, item 18416 is appended after them, at position
                    // tracks.size.
                    tracks.forEachIndexed { index, pair -> popup.menu.add(0, index, index, pair.second) }
                    val menu = popup.menu
                    if (ctx.currentItem != null) {
                        menu.add(0, 18416, tracks.size, 2131886838)
                    }
                    // SwitchTask code 14 receives the same snapshot list, so menu item ids line up
                    // with its indices.
                    popup.setOnMenuItemClickListener(SwitchTask(ctx, 14, tracks))
                    popup.setOnDismissListener(Insets(ctx, 0))
                    // The popup object is stored in interstitialAd before it is shown.
                    ctx.interstitialAd = popup
                    // A popup that is already showing is left as it is; one without an anchor
                    // throws IllegalStateException.
                    popup.show()

                }
                return
            }
            20 -> {
                activity.enterPip()
                return
            }
            21 -> {
                showCastSheet(view)
                return
            }
            22 -> {
                activity.cycleResizeMode(false)
                return
            }
            23 -> {
                activity.togglePlayPause()
                return
            }
            24 -> {
                val ctx = activity
                // The dialog opens only when playback is not paused, it has not been shown once,
                // and neither buffering flag is set. isBuffering2 is set before anything else, so
                // a second tap cannot open another dialog, and updateAdState sees the new value.
                if (!ctx.isPaused && !ctx.adShownOnce && !ctx.isBuffering3 && !ctx.isBuffering2) {
                    ctx.isBuffering2 = true
                    ctx.updateAdState()
                    val dialogView = ctx.layoutInflater.inflate(2131558487, null)
                    val repository = RemoteRepository
                    // For display, the price is floored at 0 and the minutes at 1. The watch
                    // button is enabled only when the points balance covers the price, so a stored
                    // price of -5 shows as 0 and is affordable with any balance of 0 or more.
                    val noAdsPrice = maxOf(0, repository.getPointsState().noAdsPrice)
                    ViewCompat.requireViewById<TextView>(dialogView, R.id.player_click_listener_2).setText(
                        ctx.getString(
                            2131887123,
                            noAdsPrice,
                            maxOf(1, repository.getPointsState().noAdsMinutes)
                        )
                    )
                    val watchAdButton = ViewCompat.requireViewById<MaterialButton>(dialogView, R.id.watch_ad_button)
                    watchAdButton.text = ctx.getString(2131887121, noAdsPrice)
                    watchAdButton.isEnabled = SessionStore.getPointsBalance() >= noAdsPrice
                    // The dialog is stored in ctx.dialog. Its three click targets use
                    // PurchaseClickListener codes 0 and 1 and ClickHandler code 25, and
                    // LayoutCallback code 0 runs on dismiss.
                    val dialog = MaterialDialogBuilder(ctx).setView(dialogView).create()
                    ctx.dialog = dialog
                    watchAdButton.setOnClickListener(PurchaseClickListener(ctx, dialog, 0))
                    ViewCompat.requireViewById<View>(dialogView, R.id.player_click_listener_3).setOnClickListener(PurchaseClickListener(ctx, dialog, 1))
                    ViewCompat.requireViewById<View>(dialogView, R.id.player_click_listener).setOnClickListener(ClickHandler(25, dialog))

                    dialog.setOnDismissListener(LayoutCallback(ctx, 0))
                    dialog.show()
                    // setLayout runs after show(), when the window exists, giving MATCH_PARENT
                    // (-1) width and WRAP_CONTENT (-2) height.
                    dialog.window?.setLayout(-1, -2)
                }
                return
            }
            25 -> {
                activity.hideAutoPlayCountdown()
                return
            }
            26 -> {
                activity.openAdUrl()
                return
            }
            27 -> {
                activity.openAdUrl()
                return
            }
            // Code 28 flips isTvOverscan, refreshes the playback state and restarts the hide
            // timer. The else branch does the same for any other code.
            28 -> {
                activity.isTvOverscan = !activity.isTvOverscan
                activity.updatePlaybackState()
                activity.scheduleHideControls()
                return
            }
            else -> {
                activity.isTvOverscan = !activity.isTvOverscan
                activity.updatePlaybackState()
                activity.scheduleHideControls()
                return
            }
        }
    }
}

// The subtitle sheet's views under the names its settings give them (the sheet's ConstraintBinding
// is built with the track-sheet constructor): the position and resize choices sit in the top and
// bottom rows, and the five offset buttons are the first five texts; the sixth shows the offset.
val ConstraintBinding.positionGroup: LinearLayout get() = topRow
val ConstraintBinding.scaleGroup: LinearLayout get() = bottomRow
val ConstraintBinding.firstOption: TextView get() = firstText
val ConstraintBinding.secondOption: TextView get() = secondText
val ConstraintBinding.thirdOption: TextView get() = thirdText
val ConstraintBinding.fourthOption: TextView get() = fourthText
val ConstraintBinding.fifthOption: TextView get() = fifthText
