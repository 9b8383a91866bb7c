/*
 * Builds a fixed-height companion card for a RecyclerView. Kicker, title, subtitle and action text
 * sit at the start side, and an animated companion icon over a glow sits at the end.
 * updateAnimation starts, keeps or stops the pulse, and every attach, visibility and focus
 * callback re-runs it, so the animator runs only while the card is shown in a focused window with
 * motion enabled. The running animator and its mode are kept together, so a matching animation is
 * left alone and both are cleared whenever it stops.
 */
package app.voice

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.artwork.dpToPx
import app.companion.PanelSettings
import app.ui.handlers.ClickHandler
import com.garvenix.orgs.R

class CompanionCardView(context: Context) : FrameLayout(context) {
    val icon = ImageView(context)
    val glow = View(context)
    val titleKicker = TextView(context)
    val title = TextView(context)
    val subtitle = TextView(context)
    val actionButton = TextView(context)
    var animator: ValueAnimator? = null
    var animationMode: String? = null

    init {
        // The 182dp row height is the 160dp card plus its 11dp top and bottom margins.
        layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, dp(182))
        val card = FrameLayout(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF102A3B.toInt(), 0xFF142E42.toInt())
            ).apply {
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), 0xFF31586C.toInt())
            }
            // Clips the children to the rounded background, which trims the glow and icon where
            // negative margins push them past the card's edge.
            clipToOutline = true
            isClickable = true
            isFocusable = true
        }
        addView(
            card,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(160)).apply {
                setMargins(dp(14), dp(11), dp(14), dp(11))
            },
        )

        glow.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0x3A39DCE5, 0x0039DCE5)).apply {
            shape = GradientDrawable.OVAL
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = dp(84).toFloat()
        }
        card.addView(
            glow,
            LayoutParams(dp(154), dp(154), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                // Pushes the glow 12dp past the card's end edge, and the part beyond is clipped.
                marginEnd = -dp(12)
            },
        )

        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        icon.setImageResource(R.drawable.ic_companion_compact)
        card.addView(
            icon,
            LayoutParams(dp(142), dp(164), Gravity.END or Gravity.BOTTOM).apply {
                marginEnd = -dp(5)
                bottomMargin = -dp(6)
            },
        )

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
            setPaddingRelative(dp(16), dp(14), dp(8), dp(10))
        }
        card.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            // Stops the text column 115dp before the card's end, leaving that strip to the icon
            // and glow.
            marginEnd = dp(115)
        })

        titleKicker.setTextColor(0xFF7BE6ED.toInt())
        titleKicker.textSize = 9f
        titleKicker.gravity = Gravity.START
        titleKicker.maxLines = 1
        content.addView(titleKicker)

        title.setTextColor(Color.WHITE)
        title.textSize = 19f
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.maxLines = 1
        title.ellipsize = TextUtils.TruncateAt.END
        title.gravity = Gravity.START
        title.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        content.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6)
        })

        subtitle.setTextColor(0xFFABC6D8.toInt())
        subtitle.textSize = 10f
        subtitle.gravity = Gravity.START
        subtitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        subtitle.maxLines = 2
        subtitle.ellipsize = TextUtils.TruncateAt.END
        content.addView(subtitle, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(5)
        })

        actionButton.setTextColor(0xFF062733.toInt())
        actionButton.textSize = 11f
        actionButton.setTypeface(actionButton.typeface, Typeface.BOLD)
        actionButton.gravity = Gravity.CENTER
        actionButton.setPadding(dp(14), 0, dp(14), 0)
        actionButton.background = GradientDrawable().apply {
            setColor(0xFF29C7DB.toInt())
            cornerRadius = dp(11).toFloat()
        }
        content.addView(
            actionButton,
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(34)).apply {
                topMargin = dp(10)
                gravity = Gravity.START
            },
        )

        card.setOnClickListener(ClickHandler(16, context))
    }

    fun dp(value: Int): Int = dpToPx(context, value)

    fun updateAnimation() {
        // Motion needs both the app setting and a non-zero system animator scale. The system check
        // runs only when the setting is on, and any exception it throws counts as disabled.
        val motionEnabled = PanelSettings.settings.motion && try {
            if (Build.VERSION.SDK_INT >= 26) {
                ValueAnimator.areAnimatorsEnabled()
            } else {
                @Suppress("DEPRECATION")
                Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                ) > 0f
            }
        } catch (t: Throwable) {
            false
        }
        // Any style other than "lively" falls back to calm.
        val lively = PanelSettings.settings.motionStyle == "lively"
        val shouldAnimate = motionEnabled
            && isAttachedToWindow
            && isShown
            && windowVisibility == View.VISIBLE
            && hasWindowFocus()
        val desiredMode = if (lively) "lively" else "calm"
        // A running animator of the right mode is left untouched, so repeated callbacks do not
        // restart the pulse from 0.
        if (shouldAnimate && animator?.isRunning == true && animationMode == desiredMode) return

        // In every other case the old animator is dropped first, so at most one animator ever
        // drives these views.
        animator?.cancel()
        animator = null
        animationMode = null
        if (!shouldAnimate) {
            // Reset the pose only when motion is disabled altogether.
            if (!motionEnabled) {
                icon.translationY = 0f
                icon.rotation = 0f
                icon.scaleX = 1f
                icon.scaleY = 1f
                // 0.45 is the resting glow alpha; while animating, the glow ranges from 0.3 to
                // 0.85.
                glow.alpha = 0.45f
                glow.scaleX = 1f
                glow.scaleY = 1f
            }
            return
        }

        animationMode = desiredMode
        // Infinite reverse repeats give a 0→1→0 pulse, so one full rise and fall takes twice the
        // duration, for example 4800ms in lively mode.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (lively) 2400L else 3400L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener(PulseAnimatorListener(this@CompanionCardView, lively))
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // shouldAnimate is false before attach, so this is the first point at which the pulse can
        // start.
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator so it does not keep updating views after the card leaves the
        // window.
        animator?.cancel()
        animator = null
        animationMode = null
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        // super.onVisibilityAggregated exists only from API 24, so the call is guarded for older
        // versions.
        if (Build.VERSION.SDK_INT >= 24) super.onVisibilityAggregated(isVisible)
        // Visibility and focus changes can arrive while the card is detached. They are skipped
        // then, because onAttachedToWindow re-runs the check.
        if (isAttachedToWindow) updateAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isAttachedToWindow) updateAnimation()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (isAttachedToWindow) updateAnimation()
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
