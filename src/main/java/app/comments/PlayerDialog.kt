/*
 * Shows an ad in a dimmed, centered dialog that cannot be cancelled, playing its media either in a
 * player view or in a web view. show inflates and binds the layout, works out the skip delay,
 * picks the media path from the ad's URL, posts updateTask and sizes the window once it is shown.
 * updateCountdown redraws the skip button from the player position, or from uptime since startTime
 * when there is no player. release tears everything down exactly once, clearing the nullable
 * fields (player, webView, dialog, viewBinding) that the other methods check before use.
 */
package app.comments

import ads.client.DispatchTask
import app.ads.Ad
import app.ads.AdEventTracker
import app.ads.AdRefreshTimer
import app.ads.UrlUtils
import app.artwork.ViewUtils
import app.databinding.ConstraintBinding
import app.download.CallbackDispatcher
import app.diagnostics.SwitchTask
import app.jobs.DispatchClickListener
import app.playback.cache
import app.playback.createPlayerFactory
import app.search.StringUtils
import app.ui2.UiUtils
import com.garvenix.orgs.R
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.card.MaterialCardView
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.common.MediaItem
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

class PlayerDialog(val activity: Activity) {

    /**
     * Set only on the direct-media path in show and cleared by showWebPage and release;
     * updateCountdown and updateVolumeIcon fall back to uptime or full volume while it is null.
     */
    var player: ExoPlayer? = null
    /**
     * Holds the web view only after showWebPage switched to it, so release tears down a web view
     * only in that case.
     */
    var webView: WebView? = null
    var dialog: FilterPopup? = null
    var viewBinding: ConstraintBinding? = null

    /**
     * Invoked at the end of release and cleared just before the call, so it runs at most once per
     * instance.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * Main-looper handler; release removes every callback and message posted here, including
     * updateTask.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    var started = false
    /**
     * Baseline for the countdown when no player exists: elapsed time is SystemClock.uptimeMillis()
     * minus this value.
     */
    var startTime: Long = 0L
    /**
     * Skip delay in milliseconds, taken from the ad's skipAfter and clamped to zero or more.
     */
    var durationMs: Long = 0L
    /**
     * When true, updateCountdown shows the enabled skip state and the close icon; show sets it at
     * once when the delay is zero.
     */
    var timerFinished = false

    var logListener: AdEventTracker? = null
    var logged = false
    /**
     * Guards release, so a second call returns before touching anything.
     */
    var released = false

    var isLoading = false
    var isPlayerReady = false
    var progressRunnable: AdRefreshTimer = AdRefreshTimer()

    val updateTask: DispatchTask = DispatchTask(10, this)

    fun show(ad: Ad) {
        val view = activity.layoutInflater.inflate(2131558484, null, false)

        // The first view missing from the layout aborts with its resource name
        fun missingView(id: Int): NullPointerException =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup casts to a nullable type, so a missing view throws through missingView with
        // its resource name instead of failing later when used.
        val titleView = ViewBindings.findChildViewById<TextView>(view, R.id.title_view) ?: throw missingView(R.id.title_view)
        // The card is only checked for presence; it is not passed into the binding.
        ViewBindings.findChildViewById<MaterialCardView>(view, R.id.player_dialog) ?: throw missingView(R.id.player_dialog)
        val closeIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.close_icon) ?: throw missingView(R.id.close_icon)
        val actionButton = ViewBindings.findChildViewById<TextView>(view, R.id.cta) ?: throw missingView(R.id.cta)
        val playerLoading = ViewBindings.findChildViewById<ProgressBar>(view, R.id.player_loading) ?: throw missingView(R.id.player_loading)
        val playerView = ViewBindings.findChildViewById<PlayerView>(view, R.id.player_view_2) ?: throw missingView(R.id.player_view_2)
        val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress_bar_2) ?: throw missingView(R.id.progress_bar_2)
        val skipButton = ViewBindings.findChildViewById<TextView>(view, R.id.skip_button) ?: throw missingView(R.id.skip_button)
        val volumeIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.volume_icon) ?: throw missingView(R.id.volume_icon)
        val trailerWebView = ViewBindings.findChildViewById<WebView>(view, R.id.trailer_web_view) ?: throw missingView(R.id.trailer_web_view)

        val root: FrameLayout = view as FrameLayout
        val inflated = ConstraintBinding(
            root, titleView, closeIcon, actionButton, playerLoading, playerView,
            progressBar, skipButton, volumeIcon, trailerWebView
        )
        viewBinding = inflated

        val dialog = FilterPopup(this, activity)
        this.dialog = dialog
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(false)
        // Neither outside touches nor the cancel path dismiss the dialog.
        dialog.setCancelable(false)

        // dialog.window is nullable, so each window setting is guarded separately.
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val dialogWindow2 = dialog.window
        if (dialogWindow2 != null) {
            dialogWindow2.setGravity(Gravity.CENTER)
        }

        val dialogWindow3 = dialog.window
        if (dialogWindow3 != null) {
            val alpha = 0.82f
            dialogWindow3.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow3.setDimAmount(alpha)
        }

        dialog.setOnKeyListener(DialogKeyListener(this))

        val skipAfterSec = ad.skipAfter
        // Negative delays clamp to zero: skipAfter -5 gives durationMs 0 and timerFinished true,
        // so skipping is enabled at once, while skipAfter 5 gives 5000 ms.
        val safeSkipAfterSec = if (skipAfterSec < 0) 0 else skipAfterSec
        val durationMsLat = safeSkipAfterSec * 1000L
        this.durationMs = durationMsLat
        this.timerFinished = durationMsLat <= 0L

        titleView.setText(activity.getString(R.string.ad_title))

        val clickUrl = ad.clickUrl
        // The action button appears only for a non-blank click URL, and a blank trimmed click text
        // falls back to the see-more string.
        if (!StringUtils.isBlank(clickUrl)) {
            actionButton.setVisibility(View.VISIBLE)

            var clickButtonTextValue = StringUtils.trim(ad.clickText).toString()
            if (StringUtils.isBlank(clickButtonTextValue)) {
                clickButtonTextValue = activity.getString(R.string.ad_seemore)
            }

            actionButton.setText(clickButtonTextValue)

            val listener = DispatchClickListener(this, 4, ad)

            actionButton.setOnClickListener(listener)
        } else {
            actionButton.setVisibility(View.GONE)
        }

        closeIcon.setOnClickListener(ButtonClickListener(this, 0))
        skipButton.setOnClickListener(ButtonClickListener(this, 1))

        // Draws the initial skip state before any media path runs.
        updateCountdown()

        var targetUrl = StringUtils.trim(ad.mediaUrl).toString()

        // YouTube links with an extractable id go to PlayerRunnable on a new thread while the
        // loading spinner shows; without an id the link opens in the web view; any other URL plays
        // directly.
        if (UrlUtils.isYoutubeUrl(targetUrl)) {
            val youtubeId = UrlUtils.extractYoutubeId(targetUrl)
            if (StringUtils.isBlank(youtubeId)) {
                showWebPage(inflated, targetUrl)
            } else {
                val ytDirectRunnable = PlayerRunnable(this, youtubeId, inflated, ad, targetUrl)
                playerView.setVisibility(View.GONE)
                playerLoading.setVisibility(View.VISIBLE)
                Thread(ytDirectRunnable).start()
            }
        } else {
            // Headers from buildHeaders go into the request builder together with a fixed browser
            // user agent, the values 15000 and 25000, and redirect following.
            val mediaHeaders: Map<String, String> = UrlUtils.buildHeaders(targetUrl)

            val requestBuilder = DefaultHttpDataSource.Factory()
            requestBuilder.setDefaultRequestProperties(mediaHeaders)
            val userAgent = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            requestBuilder.setUserAgent(userAgent)
            requestBuilder.setConnectTimeoutMs(15000)
            requestBuilder.setReadTimeoutMs(25000)
            val followRedirects = true
            requestBuilder.setAllowCrossProtocolRedirects(followRedirects)

            val byteCache = cache
            val requestFactory = createPlayerFactory(activity)

            val sourceFactory = DefaultMediaSourceFactory(requestBuilder)
            requestFactory.setMediaSourceFactory(sourceFactory)
            val built = requestFactory.build()
            this.player = built

            playerView.setVisibility(View.VISIBLE)
            playerView.setPlayer(built)

            // Muted ads start at volume 0, others at 1.
            val volume = if (ad.muted) 0.0f else 1.0f
            built.volume = volume

            // Binds the volume icon and the player listener before the media item is set, so the
            // listener is attached before playback starts.
            bindPlayer(inflated, built, targetUrl)

            val mediaItem = MediaItem.fromUri(targetUrl)
            built.setMediaItem(mediaItem)

            built.prepare()
            built.playWhenReady = true
        }

        // Posts updateTask to the main handler; release later removes it with all other pending
        // callbacks.
        mainHandler.post(updateTask)

        // The window is sized only after show, from the screen's display metrics.
        dialog.show()

        val resources = activity.resources
        val displayMetrics = resources.getDisplayMetrics()
        val sideGapDp = 16
        val sideGapPx = ViewUtils.dpToPx(activity, sideGapDp.toFloat())

        val screenWidth = displayMetrics.widthPixels
        // Example: if dpToPx gives 48 px for 16 dp on a 1080 px wide screen, the width is 1080 -
        // 96 = 984 px; results below 1 clamp to 1.
        val widthPx = screenWidth - sideGapPx * 2
        val finalWidth = if (widthPx < 1) 1 else widthPx

        val screenHeight = displayMetrics.heightPixels
        val availableHeight = screenHeight - sideGapPx * 2
        val finalAvailableHeight = if (availableHeight < 1) 1 else availableHeight

        // 16:9 area across the width, capped by the available height
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            // Example: width 984 gives 984 * 9 / 16 = 553 px by integer division, which is used
            // unless the available height is smaller.
            val videoHeight = finalWidth * 9 / 16
            val height = if (videoHeight < finalAvailableHeight) videoHeight else finalAvailableHeight
            val safeHeight = if (height < 1) 1 else height
            dialogWindow.setLayout(finalWidth, safeHeight)
        }
    }

    fun showWebPage(binding: ConstraintBinding, url: String) {
        try {
            // Detaches the player and tears it down step by step, catching each failure on its own
            // so one failing step does not skip the next.
            binding.playerView.setPlayer(null)
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }

        try {
            val current = this.player
            if (current != null) {
                current.stop()
            }
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }

        try {
            val current = this.player
            if (current != null) {
                current.release()
            }
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }
        // Cleared so that updateCountdown and updateVolumeIcon stop reading the torn-down player.
        this.player = null

        binding.playerView.setVisibility(View.GONE)
        binding.trailerWebView.setVisibility(View.VISIBLE)
        binding.trailerWebView.setBackgroundColor(Color.BLACK)

        // Recorded before loading starts, so release can stop and destroy the web view even while
        // it is still loading.
        this.webView = binding.trailerWebView
        UiUtils.loadTrailer(binding.trailerWebView, url, CallbackDispatcher(this, 2, binding), SwitchTask(5, this))
    }

    fun bindPlayer(binding: ConstraintBinding, playerView: ExoPlayer, videoPageUrl: String) {
        // Sets the icon from the current volume before attaching the click handler that changes
        // it.
        updateVolumeIcon(binding)

        val volListener = CommentClickHandler(playerView, this, binding, 0)
        binding.volumeIcon.setOnClickListener(volListener)

        // Registers a PlayerListener that receives the binding and the video page URL.
        playerView.addListener(
            PlayerListener(0, this, binding, videoPageUrl)
        )
    }

    fun updateVolumeIcon(binding: ConstraintBinding) {
        // Defaults to full volume when no player exists.
        var volume = 1.0f
        val currentPlayer = this.player
        if (currentPlayer != null) {
            volume = currentPlayer.volume
        }

        val muted = volume > 0.0f
        val iconRes = if (muted) R.drawable.ic_volume_up_24 else R.drawable.ic_volume_off_24
        binding.volumeIcon.setImageResource(iconRes)
    }

    fun updateCountdown() {
        // Returns without drawing when there is no binding, as after release.
        val binding = this.viewBinding ?: return

        val context = activity
        val skipColor = ContextCompat.getColor(context, R.color.ppp_skip_can)
        val drawableRes: Int

        if (timerFinished) {
            binding.skipButton.setText(context.getString(R.string.ad_skip_now))
            drawableRes = R.drawable.ppp_skip_enabled_bg
            binding.skipButton.setBackgroundResource(drawableRes)
            binding.skipButton.setTextColor(skipColor)

            binding.skipButton.setEnabled(true)
            binding.skipButton.setAlpha(1.0f)
            binding.closeIcon.visibility = View.VISIBLE
        } else {
            val elapsedMs: Long
            val currentPlayer = this.player
            // Elapsed time comes from the player's current position when a player exists, otherwise from
            // uptime since startTime.
            elapsedMs = if (currentPlayer != null) {
                val current = currentPlayer.currentPosition
                current
            } else {
                val currentUptime = SystemClock.uptimeMillis()
                currentUptime - startTime
            }

            // Example: durationMs 5000 and elapsed 3200 leave 1800 ms, shown as 1 second by
            // integer division; elapsed time past the duration goes negative and clamps to 0.
            val leftMs = durationMs - elapsedMs
            val leftSecLat = (leftMs / 1000).toInt()
            val leftSec = if (leftSecLat < 0) 0 else leftSecLat

            binding.skipButton.setText(context.getString(R.string.ad_skip_countdown_format, leftSec))
            drawableRes = R.drawable.ppp_skip_disabled_bg
            binding.skipButton.setBackgroundResource(drawableRes)
            binding.skipButton.setTextColor(Color.WHITE)

            binding.skipButton.setEnabled(false)
            binding.skipButton.setAlpha(0.92f)
            binding.closeIcon.visibility = View.GONE
        }
        // The close picture's word (its column in dialog_ad_player) shows and hides with it.
        (binding.closeIcon.parent as View).visibility = binding.closeIcon.visibility
    }

    fun release() {
        if (released) {
            return
        }

        // The log listener is dismissed before the guard flag is set and the handler is cleared.
        val listener = logListener
        if (listener != null) {
            listener.dismiss()
        }

        released = true

        isLoading = false
        isPlayerReady = false

        // Drops every pending callback on the main handler, including updateTask, so no update
        // runs against the fields cleared below.
        mainHandler.removeCallbacksAndMessages(null)

        try {
            val binding = this.viewBinding
            if (binding != null) {
                binding.playerView.setPlayer(null)
            }
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }

        // Stop and J run in separate try blocks, so a failing stop still lets J run.
        try {
            val current = this.player
            if (current != null) {
                current.stop()
            }
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }

        try {
            val current = this.player
            if (current != null) {
                current.release()
            }
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }

        this.player = null

        // The field is cleared before teardown; the web view is then stopped, pointed at
        // about:blank and destroyed, each step in its own try.
        val wv = this.webView
        this.webView = null
        if (wv != null) {
            try {
                wv.stopLoading()
            } catch (e: Throwable) {
                Result.failure<Unit>(e)
            }
            try {
                wv.loadUrl("about:blank")
            } catch (e: Throwable) {
                Result.failure<Unit>(e)
            }
            try {
                wv.destroy()
            } catch (e: Throwable) {
                Result.failure<Unit>(e)
            }
        }

        try {
            val current = this.dialog
            // Dismisses the dialog only while it is still showing.
            if (current != null && current.isShowing()) {
                current.dismiss()
            }
        } catch (e: Throwable) {
            Result.failure<Unit>(e)
        }

        this.dialog = null
        this.viewBinding = null

        // The callback is cleared before it is invoked, so a re-entrant call cannot run it twice;
        // the released flag also stops such a call.
        val cb = onDismiss
        onDismiss = null
        if (cb != null) {
            cb.invoke()
        }
    }
}
