/*
 * Builds a full-screen loading skeleton for the detail screen, with a hidden message-and-retry
 * panel above it. When a title is known, the real poster and title are shown instead of the header
 * blocks, and the body blocks follow below them. Every skeleton block is created through
 * addSpacer, which records it in placeholderViews so that startPulse and stopPulse can animate or
 * reset all blocks together. The pulse is started and stopped with window attachment. clearContent
 * cancels the poster load and hides the poster and title.
 */
package app.detail

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import app.artwork.ImageLoader
import app.artwork.ImageRequest
import app.artwork.ViewUtils
import androidx.core.content.ContextCompat
import app.panel.ActionDispatcher
import app.ui.AnimatorUpdateHandler
import app.ui.handlers.ClickHandler
import com.bumptech.glide.Glide
import com.garvenix.orgs.ui.detail.DetailActivity
import java.util.ArrayList
import detail.DetailActions
import com.garvenix.orgs.R

class PlaceholderView(
    activity: DetailActivity,
    title: String,
    posterUrl: String?,
    onRetry: DetailActions,
) : FrameLayout(activity) {
    /**
     * Every block added by addSpacer, in creation order; stopPulse writes a fixed alpha to each of
     * them.
     */
    val placeholderViews = ArrayList<View>()
    val scrollView: ScrollView
    val contentLayout: LinearLayout
    /**
     * Nothing sets its text here, and it lives in contentLayout, which starts GONE, so it only
     * shows once that panel is made visible.
     */
    val messageView: TextView
    /**
     * Handle of the poster load, kept so clearContent can cancel it; it stays null when the title
     * is blank.
     */
    var posterRequest: ImageRequest? = null

    var posterView: ImageView? = null
    /**
     * Non-null while a pulse runs; startPulse checks it so that repeated calls do not stack a
     * second animator.
     */
    var pulseAnimator: ValueAnimator? = null
    /**
     * Gates startPulse together with animating, attachment and visibility; it starts false, so
     * attaching alone does not begin a pulse.
     */
    var pulseEnabled = false
    var animating = true

    init {
        scrollView = ScrollView(activity).also {
            // Fill-viewport stretches the skeleton column to the full height even when its blocks
            // are shorter than the screen.
            it.isFillViewport = true
            it.isVerticalScrollBarEnabled = false
        }

        contentLayout = LinearLayout(activity).also {
            it.orientation = LinearLayout.VERTICAL
            it.gravity = Gravity.CENTER
            it.setPadding(dp(24), dp(72), dp(24), dp(24))
        }

        messageView = TextView(activity).also {
            it.textSize = 14f
            it.gravity = Gravity.CENTER
            it.setTextColor(ContextCompat.getColor(activity, R.color.text_color))
        }

        val detailColor = ContextCompat.getColor(activity, R.color.detail_color)
        this.setBackgroundColor(detailColor)

        // A clickable overlay consumes taps, so they do not reach views beneath the placeholder.
        this.isClickable = true
        this.contentDescription = activity.getString(2131886842)
        this.importantForAccessibility = 1

        val layout = LinearLayout(activity)
        layout.orientation = 1.toInt()
        // A blank title leaves only skeleton shapes in the column, so value 4 hides its
        // descendants from accessibility and only this view's description is announced.
        if (title.isBlank()) {
            layout.importantForAccessibility = 4.toInt()
        }

        scrollView.addView(layout, FrameLayout.LayoutParams(-1, -2))
        this.addView(scrollView, FrameLayout.LayoutParams(-1, -1))

        // 64 is 0x40, so every full-width block added with it gets 18dp start and end margins.
        var dimen = 64
        // Flags 32 is 0x20, so this first full-width block gets no top margin and no side margins;
        // its height comes from a dimension resource.
        addSpacer(activity, this, layout, -1, resources.getDimensionPixelSize(2131165364), 0, 32)

        val posterWidth = resources.getDimensionPixelSize(2131165367)
        val posterHeight = resources.getDimensionPixelSize(2131165365)
        val posterMargin = resources.getDimensionPixelSize(2131165366)

        // Without a title, skeleton blocks stand in for the poster and title
        if (title.isBlank()) {
            addSpacer(activity, this, layout, posterWidth, posterHeight, posterMargin, dimen)
            addSpacer(activity, this, layout, dp(80), dp(12), dp(14), dimen)
            addSpacer(activity, this, layout, dp(210), dp(24), dp(10), dimen)
            addSpacer(activity, this, layout, dp(145), dp(14), dp(8), dimen)
        } else {
            posterView = ImageView(activity)
            posterView?.let {
                it.setBackgroundResource(2131230976)
                it.clipToOutline = true
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                it.importantForAccessibility = 2.toInt()
            }

            layout.addView(posterView, LinearLayout.LayoutParams(posterWidth, posterHeight).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = posterMargin
            })

            posterView?.let {
                // Requests the image at exactly the poster's size; the returned request is kept so
                // clearContent can cancel it.
                posterRequest = ImageLoader.load(it, posterUrl, posterWidth, posterHeight, callback = { ActionDispatcher(24)(it) })
            }

            val titleView = TextView(activity).apply {
                // The fixed id lets clearContent find and hide this title later through
                // findViewById.
                id = 2131362325
                text = title
                gravity = Gravity.CENTER
                textSize = 22f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(activity, R.color.text_color))
            }

            layout.addView(titleView, LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(dp(20), dp(18), dp(20), 0)
            })
        }

        // Body blocks: the full-width ones get 18dp side margins from flag 64, while the 130dp
        // block keeps its own width and is only centred.
        addSpacer(activity, this, layout, -1, dp(68), dp(18), dimen)
        addSpacer(activity, this, layout, -1, dp(60), dp(14), dimen)
        addSpacer(activity, this, layout, -1, dp(44), dp(18), dimen)
        addSpacer(activity, this, layout, -1, dp(44), dp(14), dimen)
        addSpacer(activity, this, layout, dp(130), dp(18), dp(24), dimen)
        addSpacer(activity, this, layout, -1, dp(90), dp(12), dimen)

        contentLayout.addView(messageView, LinearLayout.LayoutParams(-1, -2))

        val retryButton = AppCompatButton(activity, null).apply {
            id = 2131362123
            setText(2131887390)
            minHeight = dp(48)
            // Retry taps are passed to onRetry through ClickHandler.
            setOnClickListener(ClickHandler(17, onRetry))
        }

        contentLayout.addView(retryButton, LinearLayout.LayoutParams(-2, -2).apply {
            topMargin = dp(16)
        })

        this.addView(contentLayout, FrameLayout.LayoutParams(-1, -1))
        // Hidden at first, so only the skeleton shows; because it is added last, the panel draws
        // above the scroll view once made visible.
        contentLayout.visibility = View.GONE
    }

    /**
     * Cancels the pending poster request, clears Glide's request for the view and hides both
     * poster and title; posterView is then dropped, so a second call only re-hides the title.
     */
    fun clearContent() {
        posterRequest?.cancel()
        posterRequest = null
        posterView?.also {
            Glide.with(it.context.applicationContext).clear(it)
            it.visibility = GONE
        }
        posterView = null
        findViewById<View>(2131362325)?.visibility = GONE
    }

    /**
     * Converts a dp amount to pixels with this view's context; every size in this class passes
     * through it.
     */
    fun dp(px: Int): Int {
        return ViewUtils.dpToPx(this.context, px.toFloat())
    }

    /**
     * Any failed condition (disabled, detached, not VISIBLE, not animating, or system animators
     * turned off on API 26+) routes to stopPulse, so the blocks rest at a fixed alpha instead of
     * animating.
     */
    fun startPulse() {
        if (!pulseEnabled || !isAttachedToWindow || visibility != 0 || !animating || Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
            stopPulse()
            return
        }
        if (pulseAnimator != null) return
        // Runs from 0.5 to 0.82 over 1400 ms and back again, repeating forever; each frame's value
        // goes to AnimatorUpdateHandler with this view.
        pulseAnimator = ValueAnimator.ofFloat(0.5f, 0.82f).apply {
            duration = 1400
            repeatCount = -1
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener(AnimatorUpdateHandler(2, this@PlaceholderView))
            start()
        }
    }

    /**
     * Also runs when no pulse is active; pinning every block to 0.68 keeps them from staying at
     * whatever alpha the last pulse frame left.
     */
    fun stopPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = null
        for (view in placeholderViews) {
            view.alpha = 0.68f
        }
    }

    /**
     * Attachment is one of startPulse's conditions, so it is rechecked here; on detach the
     * animator is stopped before the superclass tears down.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startPulse()
    }

    override fun onDetachedFromWindow() {
        stopPulse()
        super.onDetachedFromWindow()
    }

    companion object {
        const val ZERO_VALUE = 0

        // Flag 0x20 drops the top margin, flag 0x40 gives full-width blocks side margins
        fun addSpacer(activity: DetailActivity, owner: PlaceholderView, layout: LinearLayout, width: Int, height: Int, topMargin: Int, flags: Int) {
            // Example: width -1, height dp(68), topMargin dp(18), flags 64 gives a top margin of
            // dp(18) and side margins of dp(18); flags 96 would also zero the top margin.
            var margin = topMargin
            var sideMargin = 0
            if ((flags and 0x20) != 0) margin = ZERO_VALUE
            if ((flags and 0x40) != 0) sideMargin = 18

            val spacerView = View(activity).apply {
                setBackgroundResource(2131230998)
                isClickable = false
                isFocusable = false
            }

            // Registered before it is laid out, so pulse and stop calls reach every block.
            owner.placeholderViews.add(spacerView)
            val lp = LinearLayout.LayoutParams(width, height).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                this.topMargin = margin
                // Side margins apply only to negative widths, meaning parent-relative sizes;
                // fixed-width blocks are centred instead.
                if (width < 0) {
                    marginStart = owner.dp(sideMargin)
                    marginEnd = owner.dp(sideMargin)
                }
            }
            layout.addView(spacerView, lp)
        }
    }
}
