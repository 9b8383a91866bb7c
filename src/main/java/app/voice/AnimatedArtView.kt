/*
 * The companion art at the top of an ArtDialog: the companion figure with a soft glow, and the
 * campaign's two icons (trend and info) beside it. While attached and with motion on, frameRunnable
 * redraws it about 60 times a second with a slow bob; DismissHandler kind 4 clears attached and
 * removes frameRunnable when the dialog closes. dirty restarts the motion from its rest pose on the
 * next frame (DialogShowListener sets it when the text starts typing).
 */
package app.voice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import androidx.core.content.ContextCompat
import app.artwork.dpToPx
import com.garvenix.orgs.R

class AnimatedArtView(context: Context, val icons: Pair<Bitmap?, Bitmap?>, val motion: Boolean) : View(context) {
    @JvmField var attached = false
    var dirty = false
    private var startTime = SystemClock.uptimeMillis()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val figure = ContextCompat.getDrawable(context, R.drawable.ic_companion_compact)

    @JvmField val frameRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!attached) return
            invalidate()
            postOnAnimationDelayed(this, 16L)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        if (motion) postOnAnimation(frameRunnable)
    }

    override fun onDetachedFromWindow() {
        attached = false
        removeCallbacks(frameRunnable)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(context.dpToPx(240f), widthMeasureSpec), resolveSize(context.dpToPx(120f), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (dirty) {
            dirty = false
            startTime = SystemClock.uptimeMillis()
        }
        // One bob every 3.2 s: the figure rises up to 6 dp and the glow breathes with it.
        val phase = if (motion) ((SystemClock.uptimeMillis() - startTime) % 3200L) / 3200f else 0f
        val wave = (1f - Math.cos(phase * 2.0 * Math.PI).toFloat()) / 2f
        val cx = width / 2f
        val cy = height / 2f
        val radius = height / 2f * (1f + 0.12f * wave)
        glowPaint.shader = RadialGradient(cx, cy, radius, 0x6639DCE5, 0x0039DCE5, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius, glowPaint)
        val size = (height * 0.8f).toInt()
        val lift = context.dpToPx(6f) * wave
        figure?.setBounds((cx - size / 2f).toInt(), (cy - size / 2f - lift).toInt(), (cx + size / 2f).toInt(), (cy + size / 2f - lift).toInt())
        figure?.draw(canvas)
        val margin = context.dpToPx(8f).toFloat()
        icons.first?.let { canvas.drawBitmap(it, margin, margin, paint) }
        icons.second?.let { canvas.drawBitmap(it, width - it.width - margin, margin, paint) }
    }
}
