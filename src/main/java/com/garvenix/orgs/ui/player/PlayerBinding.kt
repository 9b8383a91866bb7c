/*
 * Views of the player screen, built in code: a black root frame holding the media3 PlayerView and
 * its DefaultTimeBar, the tap area that takes gestures, the seek container with its labels, the
 * bottom bar with the source, quality and share buttons, and the hidden side and ad rows. The
 * field names are the ones the player's listeners and tasks read.
 */
package com.garvenix.orgs.ui.player

import android.content.Context
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView

@UnstableApi
class PlayerBinding private constructor(context: Context) {
    val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
    /** The frame the video is laid out in. */
    val playerContainer: FrameLayout get() = root

    // The screen draws its own controls. The PlayerView gets a themed context off the application,
    // so its unused built-in controller is inflated as plain framework widgets, not through the
    // activity's Material view inflater.
    val playerView = PlayerView(ContextThemeWrapper(context.applicationContext, android.R.style.Theme_Material_NoActionBar)).apply { useController = false }
    val tapArea = View(context)
    val seekContainer = FrameLayout(context)
    val seekTimeText = label(context).apply { visibility = View.GONE }
    val bufferingText = label(context).apply { visibility = View.GONE }
    val seekBarLayout = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    val timeElapsedText = label(context)
    val timeBar = DefaultTimeBar(context, null)
    val timeTotalText = label(context)
    val bottomBar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    val titleText = label(context)
    val seasonText = label(context).apply { visibility = View.GONE }
    /** Set apart from the episode label beside it. */
    val qualityText = label(context).apply { (8 * resources.displayMetrics.density).toInt().let { setPadding(it, 0, it, 0) } }
    val qualityButton = button(context, "Quality")
    val shareButton = button(context, "Share")
    /** The season sheet, speed dialog and cast picker buttons (PlayerClickListener2 codes 14, 16, 21). */
    val seasonButton = button(context, "Seasons")
    val speedButton = button(context, "Speed")
    val castButton = button(context, "Cast")
    /** The settings dialog's button (PlayerClickListener2 code 18). */
    val settingsButton = button(context, "Settings")
    /** The audio and subtitle sheet's button (PlayerClickListener2 code 17). */
    val audioButton = button(context, "Audio")
    /** The source picker, picture-in-picture, resize, play/pause and no-ads offer buttons (PlayerClickListener2 codes 2, 20, 22, 23, 24). */
    val serverButton = button(context, "Server")
    val pipButton = button(context, "PiP")
    val resizeButton = button(context, "Resize")
    val playPauseButton = button(context, "Play")
    val noAdsButton = button(context, "No ads")
    /**
     * Locks the screen (PlayerClickListener2 code 0: isAttached keeps the controls hidden and blocks
     * back; a tap on the picture shows or hides favoriteButton, which unlocks, code 1).
     */
    val episodeListButton = button(context, context.getString(com.garvenix.orgs.R.string.player_lock))
    val favoriteButton = Button(context).apply { visibility = View.GONE; setText(com.garvenix.orgs.R.string.player_unlock) }
    val episodeList = LinearLayout(context).apply { visibility = View.GONE }
    val leftSideMenu = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    val adControls = LinearLayout(context).apply { visibility = View.GONE }
    val claimReward = Button(context).apply { visibility = View.GONE }
    /** The playback speed chosen in the speed dialog. */
    val brightnessLabel = label(context)
    /** The same label under the name SpeedSeekBarListener gives it. */
    val speedValue: TextView get() = brightnessLabel

    init {
        val match = FrameLayout.LayoutParams.MATCH_PARENT
        val wrap = FrameLayout.LayoutParams.WRAP_CONTENT
        root.addView(playerView, FrameLayout.LayoutParams(match, match))
        root.addView(tapArea, FrameLayout.LayoutParams(match, match))
        root.addView(seekContainer, FrameLayout.LayoutParams(match, match))
        seekContainer.addView(seekTimeText, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))
        seekContainer.addView(bufferingText, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))
        root.addView(leftSideMenu, FrameLayout.LayoutParams(wrap, match, Gravity.START))
        root.addView(episodeList, FrameLayout.LayoutParams(match, wrap, Gravity.TOP))
        root.addView(favoriteButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        adControls.addView(claimReward)
        root.addView(adControls, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))
        seekBarLayout.addView(timeElapsedText)
        seekBarLayout.addView(timeBar, LinearLayout.LayoutParams(0, wrap, 1f))
        seekBarLayout.addView(timeTotalText)
        val bottom = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        bottom.addView(titleText)
        bottom.addView(seekBarLayout)
        // Play/pause leads the bar, which scrolls sideways: its controls are wider than a phone held upright.
        bottomBar.addView(playPauseButton)
        bottomBar.addView(seasonText)
        bottomBar.addView(qualityText, LinearLayout.LayoutParams(0, wrap, 1f))
        bottomBar.addView(brightnessLabel)
        bottomBar.addView(qualityButton)
        bottomBar.addView(shareButton)
        bottomBar.addView(seasonButton)
        bottomBar.addView(speedButton)
        bottomBar.addView(castButton)
        bottomBar.addView(settingsButton)
        bottomBar.addView(audioButton)
        bottomBar.addView(serverButton)
        bottomBar.addView(pipButton)
        bottomBar.addView(resizeButton)
        bottomBar.addView(noAdsButton)
        bottomBar.addView(episodeListButton)
        bottom.addView(HorizontalScrollView(context).apply { addView(bottomBar) })
        root.addView(bottom, FrameLayout.LayoutParams(match, wrap, Gravity.BOTTOM))
    }

    companion object {
        fun inflate(context: Context): PlayerBinding = PlayerBinding(context)

        private fun label(context: Context) = TextView(context).apply { setTextColor(Color.WHITE) }

        /** A plain placeholder button: the player has no art for its controls, so each carries a word. */
        private fun button(context: Context, word: String) = Button(context).apply { text = word }
    }
}
