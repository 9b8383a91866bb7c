/*
 * Shows a preview dialog for one media URL, anchored to the bottom of the screen. It has a title,
 * a subtitle, a counts line, like, dislike, share and more actions, and a player area. show()
 * inflates the layout and checks that every required view is present. It then keeps the views
 * later methods need in a HomeBinding, wires the listeners, paints the reaction counts and calls
 * loadMedia() before it displays the dialog and sizes the player area. loadMedia() streams
 * ordinary URLs through an ExoPlayer. For YouTube URLs it starts a background LoadThread when an
 * id can be extracted, and otherwise calls loadWebPage(). The player, the WebView and the binding
 * are the shared state these paths replace and tear down, and dismiss() releases all of it once.
 */
package app.detail

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import androidx.viewbinding.ViewBindings

import app.ads.UrlUtils
import app.comments.PlayerListener
import app.diagnostics.SwitchTask
import app.download.CallbackDispatcher
import app.jobs.DispatchClickListener
import app.panel.ActionRunnable
import app.playback.cache
import app.playback.createPlayerFactory
import app.search.StringUtils
import app.ui.handlers.ClickHandler
import app.ui2.UiUtils
import ui.filter.DismissHandler
import detail.DetailActions

import java.util.Locale
import com.garvenix.orgs.R

/**
 * Keeps the Activity it inflates into and resolves colours against. dialog, binding, player and
 * webView are single fields that each new show() or load overwrites, so one instance drives one
 * dialog and one media source at a time.
 */
class MediaPreviewDialog(val activity: Activity) {

    /**
     * Set by show() only after every view check has passed, and cleared by dismiss(). It is null
     * before the first show() and after teardown.
     */
    var dialog: Dialog? = null
    /**
     * Holds only the views that later methods touch: the counters, the icons, the player and web
     * areas, and the progress and error views. updateCounts(), loadMedia(), loadWebPage() and
     * updatePlayIcon() return at once while it is null. releasePlayer() skips only the view-detach
     * step in that case.
     */
    var binding: MediaPreviewViews? = null
    /**
     * Created only on the non-YouTube branch of loadMedia() and set back to null by
     * releasePlayer(). togglePlayback() and updatePlayIcon() treat null as nothing to control, so
     * they do nothing or hide the play icon.
     */
    var player: ExoPlayer? = null
    /**
     * Points at the binding's WebView only while loadWebPage() has put it in use. destroyWebView()
     * takes it out of this field before tearing it down, so null here means there is nothing to
     * stop.
     */
    var webView: WebView? = null
    /**
     * loadMedia() reads it once, and show() calls loadMedia(), so whatever this holds when show()
     * runs is what gets loaded. It picks the YouTube or stream path and is also passed to the
     * header builder, the player, the listener and the web loader.
     */
    var url: String = "";
    /**
     * Bound to the main looper. dismiss() removes every callback and message posted to it, so work
     * queued through it cannot run after the player and WebView are gone.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    var callback: DetailActions? = null;
    /**
     * Source for updateCounts(): likes and dislikes give the numbers, and liked and disliked
     * choose the accent colour. Replacing or changing it repaints nothing until updateCounts()
     * runs again.
     */
    var reactionState: CommentReactionState = CommentReactionState(0, 0, 0, false, false)
    /**
     * A one-way latch. The first dismiss() sets it and nothing in this class clears it, so every
     * later dismiss() returns at once.
     */
    var released: Boolean = false;
    val autoRemove: ActionRunnable = ActionRunnable(23, this);

    // The names app.detail.DetailClickListener uses for url, callback and dismiss().
    var trailerUrl: String
        get() = url
        set(value) { url = value }
    var onReactionClick: DetailActions?
        get() = callback
        set(value) { callback = value }
    fun release() = dismiss()

    /**
     * The order matters. Pending main-thread callbacks are dropped first, then the player and the
     * WebView are released, and the fields are cleared last. This way nothing queued earlier can
     * run against objects that have already been torn down. Because binding becomes null, the
     * view-updating methods become no-ops afterwards.
     */
    fun dismiss() {
        if (released) return;
        released = true
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
        destroyWebView()
        dialog = null
        binding = null
    }

    /**
     * Runs three steps in order: detach the player from the PlayerView, stop it, then release it.
     * Each step has its own try, so a throw from one is handed to Result.failure and does not skip the
     * next. With no binding and no player, it only clears the field, so it can be called
     * repeatedly from loadMedia(), loadWebPage() and dismiss().
     */
    fun releasePlayer() {
        try {
            // Detaching first leaves the view without a player before that player is stopped and
            // released.
            val boundView = binding
            if (boundView != null) {
                (boundView.playerView as PlayerView).player = null
            }
        } catch (error: Throwable) {
            Result.failure<Unit>(error)
        }

        try {
            val exoPlayer = player
            if (exoPlayer != null) {
                // Stopping before release() halts playback and loading even if release() then
                // throws into the catch below.
                exoPlayer.stop()
            }
        } catch (error: Throwable) {
            Result.failure<Unit>(error)
        }

        try {
            val exoPlayer = player
            if (exoPlayer != null) {
                exoPlayer.release()
            }
        } catch (error: Throwable) {
            Result.failure<Unit>(error)
        }

        // Cleared even when a step above threw, so later calls never see a half-released player
        // and togglePlayback() becomes a no-op.
        player = null
    }

    /**
     * Repaints the like and dislike rows from reactionState. The icon tint and the count text use
     * the accent colour when that reaction is set, and the fixed #C7D2E4 colour otherwise.
     * Example: likes 1500 with liked true and dislikes 0 gives a visible accent "1.5K" beside an
     * accent-tinted like icon, and a hidden dislike count next to an untinted dislike icon.
     */
    fun updateCounts() {
        val boundView = binding ?: return
        // Resolved through ContextCompat against the activity, so the value follows the activity's
        // theme and current configuration.
        val accentColor = ContextCompat.getColor(activity, 2131100473)
        val utilityTextColor = Color.parseColor("#C7D2E4")
        (boundView.likeIcon as ImageView).setImageTintList(
            ColorStateList.valueOf(if (reactionState.isLiked) accentColor else utilityTextColor),
        )
        (boundView.dislikeIcon as ImageView).setImageTintList(
            ColorStateList.valueOf(if (reactionState.isDisliked) accentColor else utilityTextColor),
        )
        val likeCount = boundView.likeCount as TextView
        // The test is strictly greater than zero, so a zero or negative count stays hidden even
        // though formatCount would still render it as text.
        likeCount.visibility = if (reactionState.likes > 0) View.VISIBLE else View.GONE
        likeCount.text = formatCount(reactionState.likes)
        likeCount.setTextColor(if (reactionState.isLiked) accentColor else utilityTextColor)
        val dislikeCount = boundView.dislikeCount as TextView
        dislikeCount.visibility = if (reactionState.dislikes > 0) View.VISIBLE else View.GONE
        dislikeCount.text = formatCount(reactionState.dislikes)
        dislikeCount.setTextColor(if (reactionState.isDisliked) accentColor else utilityTextColor)
        // The comment counter is always hidden here, and its text is set to formatCount(0), which
        // is "0".
        val commentCount = boundView.commentCount as TextView
        commentCount.visibility = View.GONE
        commentCount.text = formatCount(0)
    }

    /**
     * Builds and displays the dialog. Every view check runs before anything is stored, so a failed
     * check throws before binding or dialog is touched and the instance keeps its earlier state.
     * Once all checks pass, it fills binding, sets up the window, sets the texts and listeners,
     * paints the counts and starts loading media. It then shows the dialog and sizes the player
     * area. onLike, onDislike, onShare and onMore go to the listeners unchanged.
     */
    fun show(
        title: String,
        subtitle: String,
        counts: String,
        onLike: DetailActions,
        onDislike: DetailActions,
        onShare: DetailActions,
        onMore: DetailActions,
    ) {
        // Inflated with no parent, so this step gives the root no layout params. setContentView on
        // the dialog supplies its parent later.
        val content = activity.layoutInflater.inflate(2131558489, null, false)
        // Each of the twenty-two results of ViewBindings.findChildViewById is cast with "as Type?" and null-checked in
        // turn. A null selects the throw at the end of its own block, which names the id through
        // getResourceName. A non-null result of a different widget type fails the cast with
        // ClassCastException instead.
        val closeButton =
            ViewBindings.findChildViewById<ImageButton>(content, R.id.media_preview_dialog)
        if (closeButton != null) {
            val shareAction =
                ViewBindings.findChildViewById<LinearLayout>(content, R.id.media_preview_dialog_2)
            if (shareAction != null) {
                val commentCountView =
                    ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_3)
                if (commentCountView != null) {
                    val countsView =
                        ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_4)
                    if (countsView != null) {
                        val dislikeAction =
                            ViewBindings.findChildViewById<LinearLayout>(content, R.id.media_preview_dialog_5)
                        if (dislikeAction != null) {
                            val dislikeCountView =
                                ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_6)
                            if (dislikeCountView != null) {
                                val dislikeIconView =
                                    ViewBindings.findChildViewById<ImageView>(content, R.id.media_preview_dialog_7)
                                if (dislikeIconView != null) {
                                    val contentLayout =
                                        ViewBindings.findChildViewById<LinearLayout>(content, R.id.media_preview_dialog_8)
                                    if (contentLayout != null) {
                                        val labelView =
                                            ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_9)
                                        if (labelView != null) {
                                            val likeAction =
                                                ViewBindings.findChildViewById<LinearLayout>(content, R.id.media_preview_dialog_10)
                                            if (likeAction != null) {
                                                val likeCountView =
                                                    ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_11)
                                                if (likeCountView != null) {
                                                    val likeIconView =
                                                        ViewBindings.findChildViewById<ImageView>(content, R.id.media_preview_dialog_12)
                                                    if (likeIconView != null) {
                                                        val progressBar =
                                                            ViewBindings.findChildViewById<ProgressBar>(content, R.id.media_preview_dialog_13)
                                                        if (progressBar != null) {
                                                            val subtitleView =
                                                                ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_14)
                                                            if (subtitleView != null) {
                                                                val playIcon =
                                                                    ViewBindings.findChildViewById<ImageView>(content, R.id.media_preview_dialog_15)
                                                                if (playIcon != null) {
                                                                    val playerView =
                                                                        ViewBindings.findChildViewById<PlayerView>(content, R.id.media_preview_dialog_16)
                                                                    if (playerView != null) {
                                                                        val playerContainer =
                                                                            ViewBindings.findChildViewById<FrameLayout>(content, R.id.media_preview_dialog_17)
                                                                        if (playerContainer != null) {
                                                                            val textAction =
                                                                                ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_18)
                                                                            if (textAction != null) {
                                                                                val moreButton =
                                                                                    ViewBindings.findChildViewById<ImageView>(content, R.id.media_preview_dialog_19)
                                                                                if (moreButton != null) {
                                                                                    // Left as a plain View with no cast, so any widget
                                                                                    // type at this id passes the check. Later code only
                                                                                    // sets its visibility and click listener.
                                                                                    val errorView =
                                                                                        ViewBindings.findChildViewById<View>(content, R.id.media_preview_dialog_20)
                                                                                    if (errorView != null) {
                                                                                        val titleView =
                                                                                            ViewBindings.findChildViewById<TextView>(content, R.id.media_preview_dialog_21)
                                                                                        if (titleView != null) {
                                                                                            val previewWebView =
                                                                                                ViewBindings.findChildViewById<WebView>(content, R.id.media_preview_dialog_22)
                                                                                            if (previewWebView != null) {
                                                                                                // The root must itself be a LinearLayout, or this
                                                                                                // cast throws ClassCastException after all
                                                                                                // twenty-two ids have passed.
                                                                                                val sheet = content as LinearLayout
                                                                                                // Only these views are kept. The title, subtitle,
                                                                                                // counts line, label, action rows and buttons stay
                                                                                                // local to show(), so later code cannot reach them
                                                                                                // through binding.
                                                                                                val previewBinding = MediaPreviewViews()
                                                                                                previewBinding.commentCount = commentCountView
                                                                                                previewBinding.dislikeCount = dislikeCountView
                                                                                                previewBinding.dislikeIcon = dislikeIconView
                                                                                                previewBinding.contentLayout = contentLayout
                                                                                                previewBinding.likeCount = likeCountView
                                                                                                previewBinding.likeIcon = likeIconView
                                                                                                previewBinding.progressBar = progressBar
                                                                                                previewBinding.playIcon = playIcon
                                                                                                previewBinding.playerView = playerView
                                                                                                previewBinding.playerContainer = playerContainer
                                                                                                previewBinding.errorView = errorView
                                                                                                previewBinding.webView = previewWebView
                                                                                                // Assigned before updateCounts() and loadMedia() run
                                                                                                // further down, because both return immediately
                                                                                                // while binding is null.
                                                                                                this.binding = previewBinding
                                                                                                val sheetDialog =
                                                                                                    Dialog(
                                                                                                        activity,
                                                                                                    )
                                                                                                // Set before show() is called, so a dismiss()
                                                                                                // triggered while the dialog is open finds the same
                                                                                                // reference.
                                                                                                this.dialog = sheetDialog
                                                                                                sheetDialog.setContentView(
                                                                                                    sheet,
                                                                                                )
                                                                                                // A touch on the dimmed area outside the sheet
                                                                                                // cancels the dialog.
                                                                                                sheetDialog.setCanceledOnTouchOutside(
                                                                                                    true,
                                                                                                )
                                                                                                // The listener is built with this instance.
                                                                                                // dismiss() returns at once after its first run, so
                                                                                                // reaching it both from a close action and from this
                                                                                                // listener does no double teardown.
                                                                                                sheetDialog.setOnDismissListener(
                                                                                                    DismissHandler(
                                                                                                        5,
                                                                                                        this,
                                                                                                    ),
                                                                                                )
                                                                                                // A zero ARGB colour gives a fully transparent
                                                                                                // window background, so only the inflated sheet's
                                                                                                // own drawing is visible.
                                                                                                sheetDialog.window?.setBackgroundDrawable(
                                                                                                    ColorDrawable(
                                                                                                        0,
                                                                                                    ),
                                                                                                )
                                                                                                // 80 is Gravity.BOTTOM, which anchors the window to
                                                                                                // the bottom edge of the screen.
                                                                                                sheetDialog.window?.setGravity(
                                                                                                    80,
                                                                                                )
                                                                                                // Flag 2 is
                                                                                                // WindowManager.LayoutParams.FLAG_DIM_BEHIND. A dim
                                                                                                // amount of 0.82 on the 0 (no dim) to 1 (fully dark)
                                                                                                // scale darkens the activity behind the sheet
                                                                                                // heavily.
                                                                                                sheetDialog.window?.let { window ->
                                                                                                    window.addFlags(
                                                                                                        2,
                                                                                                    )
                                                                                                    window.setDimAmount(
                                                                                                        0.82f,
                                                                                                    )
                                                                                                }
                                                                                                titleView.setText(
                                                                                                    title,
                                                                                                )
                                                                                                subtitleView.setText(
                                                                                                    subtitle,
                                                                                                )
                                                                                                // StringUtils.isBlank decides visibility, so a blank
                                                                                                // subtitle collapses its row instead of leaving an
                                                                                                // empty gap.
                                                                                                subtitleView.setVisibility(
                                                                                                    if (StringUtils.isBlank(
                                                                                                            subtitle,
                                                                                                        )
                                                                                                    ) {
                                                                                                        View.GONE
                                                                                                    } else {
                                                                                                        View.VISIBLE
                                                                                                    },
                                                                                                )
                                                                                                countsView.setText(
                                                                                                    counts,
                                                                                                )
                                                                                                // Same rule as the subtitle, with the condition
                                                                                                // negated: blank counts text is GONE, anything else
                                                                                                // is VISIBLE.
                                                                                                countsView.setVisibility(
                                                                                                    if (!StringUtils.isBlank(
                                                                                                            counts,
                                                                                                        )
                                                                                                    ) {
                                                                                                        View.VISIBLE
                                                                                                    } else {
                                                                                                        View.GONE
                                                                                                    },
                                                                                                )
                                                                                                // The close button, text action, error view and play
                                                                                                // icon all get a ClickListener2 holding this
                                                                                                // instance. They differ only in the index argument,
                                                                                                // 0 to 3.
                                                                                                closeButton.setOnClickListener(
                                                                                                    ClickListener2(
                                                                                                        this,
                                                                                                        0,
                                                                                                    ),
                                                                                                )
                                                                                                textAction.setOnClickListener(
                                                                                                    ClickListener2(
                                                                                                        this,
                                                                                                        1,
                                                                                                    ),
                                                                                                )
                                                                                                errorView.setOnClickListener(
                                                                                                    ClickListener2(
                                                                                                        this,
                                                                                                        2,
                                                                                                    ),
                                                                                                )
                                                                                                playIcon.setOnClickListener(
                                                                                                    ClickListener2(
                                                                                                        this,
                                                                                                        3,
                                                                                                    ),
                                                                                                )
                                                                                                // Like and dislike each pass the caller's Ad along
                                                                                                // with this instance and a distinct index. Share and
                                                                                                // more below use ClickHandler with only an index and
                                                                                                // the Ad.
                                                                                                likeAction.setOnClickListener(
                                                                                                    DispatchClickListener(
                                                                                                        onLike,
                                                                                                        20,
                                                                                                        this,
                                                                                                    ),
                                                                                                )
                                                                                                dislikeAction.setOnClickListener(
                                                                                                    DispatchClickListener(
                                                                                                        onDislike,
                                                                                                        21,
                                                                                                        this,
                                                                                                    ),
                                                                                                )
                                                                                                shareAction.setOnClickListener(
                                                                                                    ClickHandler(
                                                                                                        18,
                                                                                                        onShare,
                                                                                                    ),
                                                                                                )
                                                                                                moreButton.setOnClickListener(
                                                                                                    ClickHandler(
                                                                                                        19,
                                                                                                        onMore,
                                                                                                    ),
                                                                                                )
                                                                                                // The counts are painted and media loading starts
                                                                                                // before the dialog is visible, so the loading state
                                                                                                // with the progress bar is already set when the
                                                                                                // sheet appears.
                                                                                                updateCounts()
                                                                                                loadMedia()
                                                                                                // show() and the sizing share one try. If show()
                                                                                                // throws, the error goes to Result.failure, the player area
                                                                                                // is not sized, and this method still returns
                                                                                                // normally.
                                                                                                try {
                                                                                                    sheetDialog.show()
                                                                                                    // Size the player area to 16:9, at most 55% of the screen height
                                                                                                    val displayMetrics =
                                                                                                        activity.resources.displayMetrics
                                                                                                    // Caps the player height at 55% of the screen
                                                                                                    // height, with a floor of 1. Portrait 1080x2400:
                                                                                                    // 2400*0.55 gives 1320.
                                                                                                    val coerceAtLeast =
                                                                                                        (displayMetrics.heightPixels * 0.55f)
                                                                                                            .toInt()
                                                                                                            .coerceAtLeast(
                                                                                                                1,
                                                                                                            )
                                                                                                    // The width a 16:9 area needs at that height, with
                                                                                                    // integer truncation. 1320*16/9 gives 2346.
                                                                                                    val coerceAtLeast2 =
                                                                                                        coerceAtLeast *
                                                                                                            16 / 9
                                                                                                    // Capped at the screen width. In portrait, min(1080,
                                                                                                    // 2346) is 1080. In landscape 2400x1080:
                                                                                                    // 1080*0.55=594, 594*16/9=1056, which is under 2400,
                                                                                                    // so the width stays 1056.
                                                                                                    val coerceAtLeast3 =
                                                                                                        minOf(
                                                                                                            displayMetrics.widthPixels,
                                                                                                            coerceAtLeast2,
                                                                                                        ).coerceAtLeast(
                                                                                                            1,
                                                                                                        )
                                                                                                    // The height is recomputed from the capped width to
                                                                                                    // keep 16:9. Portrait: 1080*9/16 gives 607.
                                                                                                    // Landscape: 1056*9/16 gives 594. coerceAtLeast(1)
                                                                                                    // at each step keeps no dimension at zero on very
                                                                                                    // small displays.
                                                                                                    val coerceAtLeast4 =
                                                                                                        (
                                                                                                            coerceAtLeast3 *
                                                                                                                9 / 16
                                                                                                            ).coerceAtLeast(
                                                                                                            1,
                                                                                                        )
                                                                                                    // The cast requires the container's parent to give
                                                                                                    // it LinearLayout.LayoutParams. Anything else throws
                                                                                                    // ClassCastException, which lands in the catch
                                                                                                    // below.
                                                                                                    val layoutParams =
                                                                                                        playerContainer.layoutParams as LinearLayout.LayoutParams
                                                                                                    layoutParams.width =
                                                                                                        coerceAtLeast3
                                                                                                    layoutParams.height =
                                                                                                        coerceAtLeast4
                                                                                                    // 1 is Gravity.CENTER_HORIZONTAL, which centres a
                                                                                                    // container narrower than the screen, as in the
                                                                                                    // landscape example.
                                                                                                    layoutParams.gravity =
                                                                                                        1
                                                                                                    playerContainer.layoutParams =
                                                                                                        layoutParams
                                                                                                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so
                                                                                                    // the window spans the full width and its height
                                                                                                    // follows the content. This call comes after show()
                                                                                                    // inside the same try.
                                                                                                    sheetDialog.window?.setLayout(
                                                                                                        -1,
                                                                                                        -2,
                                                                                                    )
                                                                                                } catch (error: Throwable) {
                                                                                                    Result.failure<Unit>(error)
                                                                                                }
                                                                                                // Normal exit. Every throw below is reached only
                                                                                                // when a check above failed, and none of them leaves
                                                                                                // binding or dialog assigned.
                                                                                                return
                                                                                            }
                                                                                            // Innermost failure: every other view was found, and
                                                                                            // only this last id produced null.
                                                                                            throw NullPointerException(
                                                                                                "Missing required view with ID: ".plus(
                                                                                                    content.getResources()
                                                                                                        .getResourceName(
                                                                                                            2131363465,
                                                                                                        ),
                                                                                                ),
                                                                                            )
                                                                                        }
                                                                                        throw NullPointerException(
                                                                                            "Missing required view with ID: ".plus(
                                                                                                content.getResources()
                                                                                                    .getResourceName(
                                                                                                        2131363464,
                                                                                                    ),
                                                                                            ),
                                                                                        )
                                                                                    }
                                                                                    throw NullPointerException(
                                                                                        "Missing required view with ID: ".plus(
                                                                                            content.getResources()
                                                                                                .getResourceName(
                                                                                                    2131363463,
                                                                                                ),
                                                                                        ),
                                                                                    )
                                                                                }
                                                                                throw NullPointerException(
                                                                                    "Missing required view with ID: ".plus(
                                                                                        content.getResources()
                                                                                            .getResourceName(
                                                                                                2131363462,
                                                                                            ),
                                                                                    ),
                                                                                )
                                                                            }
                                                                            throw NullPointerException(
                                                                                "Missing required view with ID: ".plus(
                                                                                    content.getResources()
                                                                                        .getResourceName(
                                                                                            2131363461,
                                                                                        ),
                                                                                ),
                                                                            )
                                                                        }
                                                                        throw NullPointerException(
                                                                            "Missing required view with ID: ".plus(
                                                                                content.getResources()
                                                                                    .getResourceName(
                                                                                        2131363460,
                                                                                    ),
                                                                            ),
                                                                        )
                                                                    }
                                                                    throw NullPointerException(
                                                                        "Missing required view with ID: ".plus(
                                                                            content.getResources()
                                                                                .getResourceName(
                                                                                    2131363459,
                                                                                ),
                                                                        ),
                                                                    )
                                                                }
                                                                throw NullPointerException(
                                                                    "Missing required view with ID: ".plus(
                                                                        content.getResources()
                                                                            .getResourceName(
                                                                                2131363458,
                                                                            ),
                                                                    ),
                                                                )
                                                            }
                                                            throw NullPointerException(
                                                                "Missing required view with ID: ".plus(
                                                                    content.getResources()
                                                                        .getResourceName(
                                                                            2131363457,
                                                                        ),
                                                                ),
                                                            )
                                                        }
                                                        throw NullPointerException(
                                                            "Missing required view with ID: ".plus(
                                                                content.getResources()
                                                                    .getResourceName(
                                                                        2131363456,
                                                                    ),
                                                            ),
                                                        )
                                                    }
                                                    throw NullPointerException(
                                                        "Missing required view with ID: ".plus(
                                                            content.getResources()
                                                                .getResourceName(
                                                                    2131363455,
                                                                ),
                                                        ),
                                                    )
                                                }
                                                throw NullPointerException(
                                                    "Missing required view with ID: ".plus(
                                                        content.getResources()
                                                            .getResourceName(
                                                                2131363454,
                                                            ),
                                                    ),
                                                )
                                            }
                                            // Reached when the like action is null. Every view
                                            // checked before it was present, and the views after
                                            // it were never looked at.
                                            throw NullPointerException(
                                                "Missing required view with ID: ".plus(
                                                    content.getResources()
                                                        .getResourceName(
                                                            2131363453,
                                                        ),
                                                ),
                                            )
                                        }
                                        throw NullPointerException(
                                            "Missing required view with ID: ".plus(
                                                content.getResources()
                                                    .getResourceName(
                                                        2131363452,
                                                    ),
                                            ),
                                        )
                                    }
                                    throw NullPointerException(
                                        "Missing required view with ID: ".plus(
                                            content.getResources()
                                                .getResourceName(
                                                    2131363451,
                                                ),
                                        ),
                                    )
                                }
                                throw NullPointerException(
                                    "Missing required view with ID: ".plus(
                                        content.getResources()
                                            .getResourceName(
                                                2131363450,
                                            ),
                                    ),
                                )
                            }
                            throw NullPointerException(
                                "Missing required view with ID: ".plus(
                                    content.getResources()
                                        .getResourceName(
                                            2131363449,
                                        ),
                                ),
                            )
                        }
                        throw NullPointerException(
                            "Missing required view with ID: ".plus(
                                content.getResources()
                                    .getResourceName(
                                        2131363448,
                                    ),
                            ),
                        )
                    }
                    throw NullPointerException(
                        "Missing required view with ID: ".plus(
                            content.getResources()
                                .getResourceName(
                                    2131363447,
                                ),
                        ),
                    )
                }
                throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        content.getResources()
                            .getResourceName(
                                2131363446,
                            ),
                    ),
                )
            }
            throw NullPointerException(
                "Missing required view with ID: ".plus(
                    content.getResources()
                        .getResourceName(
                            2131363445,
                        ),
                ),
            )
        }
        // Outermost failure: the close button is checked first, so nothing beyond inflating the
        // layout has happened when this throws.
        throw NullPointerException(
            "Missing required view with ID: ".plus(
                content.getResources()
                    .getResourceName(
                        2131363444,
                    ),
            ),
        )
    }

    /**
     * Puts the binding into a loading state, then picks a path from url. For non-YouTube URLs it
     * builds an ExoPlayer over an HTTP source with per-URL headers and starts it. For YouTube URLs
     * it tears down the player and the WebView, then either hands the extracted id to a LoadThread
     * or passes the URL to loadWebPage(). It returns at once when there is no binding.
     */
    fun loadMedia() {
        val boundView = binding ?: return
        (boundView.contentLayout as LinearLayout).visibility = View.GONE
        (boundView.playIcon as ImageView).visibility = View.GONE
        (boundView.errorView as View).visibility = View.GONE
        (boundView.progressBar as ProgressBar).visibility = View.VISIBLE
        // The field is read once, so the whole call uses one value for the YouTube test, the
        // headers, the player and the listener.
        val url = this.url
        val youtubeContent = UrlUtils.isYoutubeUrl(url)

        if (!youtubeContent) {
            val playerBinding = binding ?: return
            // Clears any WebView left by an earlier web load, so it stops before the player takes
            // over the media area.
            destroyWebView()
            (playerBinding.webView as WebView).visibility = View.GONE

            // Every request the player makes goes through this factory. The headers from
            // UrlUtils.buildHeaders(url) are sent as default request properties on each request.
            val dataSourceFactory = DefaultHttpDataSource.Factory()
            val headers = UrlUtils.buildHeaders(url)
            dataSourceFactory.setDefaultRequestProperties(headers)
            // A fixed mobile Chrome user agent replaces the library's default agent string on
            // every request.
            dataSourceFactory.setUserAgent(
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            // A connection must open within 15 s, and a read must not stall longer than 25 s, or
            // the request fails.
            dataSourceFactory.setConnectTimeoutMs(15000)
            dataSourceFactory.setReadTimeoutMs(25000)
            // Lets redirects switch between http and https, which DefaultHttpDataSource refuses
            // unless this is set.
            dataSourceFactory.setAllowCrossProtocolRedirects(true)

            releasePlayer()
            val cache = cache
            // createPlayerFactory returns the builder. Its media source factory is then
            // replaced, so every MediaItem resolves through the HTTP settings above.
            val builder = createPlayerFactory(activity)
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            val exoPlayer = builder.build()
            // Stored before the listener and media are attached, so releasePlayer(),
            // togglePlayback() and updatePlayIcon() can reach it from this point.
            this.player = exoPlayer

            val playerView = playerBinding.playerView as PlayerView
            playerView.visibility = View.VISIBLE
            (playerBinding.errorView as View).visibility = View.GONE
            (playerBinding.playIcon as ImageView).visibility = View.GONE
            (playerBinding.progressBar as ProgressBar).visibility = View.VISIBLE
            playerView.player = exoPlayer
            exoPlayer.volume = 1.0f
            // The listener receives this instance, the binding and the URL being played.
            val playerListener = PlayerListener(1, this, playerBinding, url)
            exoPlayer.addListener(playerListener)
            // Set, then prepared, then auto-started. With playWhenReady true, playback begins as
            // soon as enough data is buffered, without a tap.
            exoPlayer.setMediaItem(MediaItem.fromUri(url))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        } else {
            val playerBinding = binding ?: return
            // The old player and the old WebView are both torn down, so this path starts from an
            // area showing only the progress bar.
            releasePlayer()
            destroyWebView()
            (playerBinding.webView as WebView).visibility = View.GONE
            (playerBinding.playerView as PlayerView).visibility = View.GONE
            (playerBinding.playIcon as ImageView).visibility = View.GONE
            (playerBinding.errorView as View).visibility = View.GONE
            (playerBinding.progressBar as ProgressBar).visibility = View.VISIBLE

            // A blank result means no id was found, and the URL is loaded as a page instead.
            // Otherwise a new Thread runs LoadThread with the id, the binding and the original
            // URL, so that work does not run on the main thread.
            val videoId = UrlUtils.extractYoutubeId(url)
            if (StringUtils.isBlank(videoId)) {
                loadWebPage(url)
            } else {
                Thread(app.detail.LoadThread(this, videoId, playerBinding, url)).start()
            }
        }
    }

    /**
     * Switches the media area to the WebView. It releases any player, hides the player, play icon
     * and error view, and shows the WebView with the progress bar. UiUtils.loadTrailer does the
     * loading, using a CallbackDispatcher built on this instance and binding, and a SwitchTask on
     * this instance. It returns at once without a binding.
     */
    fun loadWebPage(target: String) {
        val boundView = binding ?: return
        releasePlayer()
        (boundView.playerView as PlayerView).visibility = View.GONE
        (boundView.playIcon as ImageView).visibility = View.GONE
        (boundView.errorView as View).visibility = View.GONE
        val view = boundView.webView as WebView
        view.visibility = View.VISIBLE
        (boundView.progressBar as ProgressBar).visibility = View.VISIBLE
        // Recorded before loading starts, so a dismiss() or a new loadMedia() during the load
        // reaches this WebView through destroyWebView().
        webView = view
        UiUtils.loadTrailer(
            view,
            target,
            CallbackDispatcher(this, 9, boundView),
            SwitchTask(15, this),
        )
    }

    /**
     * Clears the field first, then stops loading, navigates to about:blank and destroys the view.
     * Each step is guarded separately, so a throw is handed to Result.failure and the next step still runs.
     * When webView is already null nothing happens, so repeated calls are no-ops. The view itself
     * remains in the layout and in binding.
     */
    fun destroyWebView() {
        val previous = webView
        webView = null
        if (previous != null) {
            try {
                previous.stopLoading()
            } catch (error: Throwable) {
                Result.failure<Unit>(error)
            }
            try {
                // Loading a blank page drops the current document and its scripts before destroy()
                // runs.
                previous.loadUrl("about:blank")
            } catch (error: Throwable) {
                Result.failure<Unit>(error)
            }
            try {
                previous.destroy()
            } catch (error: Throwable) {
                Result.failure<Unit>(error)
            }
        }
    }

    /**
     * Does nothing when there is no player. A paused player with playWhenReady false becomes
     * playing, a playing one is paused, and an ended one restarts from position 0. Every case that
     * has a player then calls updatePlayIcon() to match the new state.
     */
    fun togglePlayback() {
        val exoPlayer = player ?: return
        // 4 is Player.STATE_ENDED. Flipping playWhenReady alone would leave the position at the
        // end, so the seek is needed to play again.
        if (exoPlayer.playbackState == 4) {
            // Playback ended: restart from the beginning
            exoPlayer.seekTo(0L)
            exoPlayer.playWhenReady = true
        } else {
            exoPlayer.playWhenReady = !exoPlayer.playWhenReady
        }
        updatePlayIcon()
    }

    /**
     * The icon is shown only when a player exists, the player view is visible, and the player is
     * not playing. It must also not be in STATE_BUFFERING (2) or STATE_IDLE (1). In practice that
     * means paused while READY, or ENDED. Every other case hides it.
     */
    fun updatePlayIcon() {
        val boundView = binding ?: return
        val exoPlayer = player
        val playIcon = boundView.playIcon as ImageView
        if (exoPlayer == null ||
            (boundView.playerView as PlayerView).visibility != View.VISIBLE ||
            exoPlayer.isPlaying ||
            exoPlayer.playbackState == 2 ||
            exoPlayer.playbackState == 1
        ) {
            playIcon.visibility = View.GONE
            return
        }

        // The same drawable is used whether the player is paused or ended.
        playIcon.setImageResource(2131231465)
        playIcon.visibility = View.VISIBLE
    }

    /**
     * formatCount lives in the companion, so it needs no instance and can be called from anywhere
     * in this class.
     */
    companion object {
        /**
         * Abbreviates with one decimal under Locale.US, so the separator is always a dot whatever
         * the device locale. 999 gives "999", 1500 gives "1.5K" and 2_345_678 gives "2.3M".
         * 999_999 gives "1000.0K", because the thresholds are checked before rounding. Anything
         * below 1000, negatives included, is printed as a plain integer.
         */
        fun formatCount(count: Int): String =
            when {
                count >= 1_000_000 -> String.format(Locale.US, "%.1fM", count / 1_000_000.0)
                count >= 1000 -> String.format(Locale.US, "%.1fK", count / 1000.0)
                else -> count.toString()
            }
    }
}
