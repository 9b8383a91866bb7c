/*
 * Outlines one RecyclerView row with a layered glow for a few seconds. The row is found on every
 * frame by comparing a view tag with targetTag, and an empty targetTag turns drawing off. Timing
 * starts on the first frame that actually draws, and the border path is rebuilt only when the
 * row's size changes. Once the duration passes, resetAnimation clears the target and the timer.
 * drawGlowStroke shares strokePaint and borderPath with onDraw, so the path must be built before
 * it is called.
 */
package app.detail

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.panel.ActionRunnable
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import kotlin.math.PI
import kotlin.math.sin

class FocusBorderDecoration : RecyclerView.ItemDecoration() {
    val strokePaint: Paint = Paint(1).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    val borderRect = RectF()
    val visibleRect = Rect()
    val borderPath = Path()
    val dashPath = Path()
    val borderMeasure = PathMeasure()

    /**
     * Last measured row size; the border path is rebuilt only when this changes.
     */
    var lastWidth = 0
    var lastHeight = 0
    /**
     * 0 means the timer has not started; it is set on the first frame that draws.
     */
    var startTime = 0L

    var targetTag = ""
    /**
     * True selects the long mode: 6500 ms with fading, pulsing, a travelling tracer and a redraw
     * every frame. False selects 4500 ms at full strength with no scheduled redraw.
     */
    var extendedDuration = true

    var _attachedRecycler: FocusSafeRecyclerView? = null
    /**
     * A callback tied to _attachedRecycler; resetAnimation removes it.
     */
    val clearRunnable = ActionRunnable(22, this)

    // Draws a glowing rounded border around the child tagged with targetTag until the duration runs out
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (targetTag.isEmpty()) return

        val childCount = parent.childCount
        var targetView: View? = null

        for (i in 0..<childCount) {
            val child = parent.getChildAt(i)
            // This is the same tag key that EpisodeAdapter sets to each loaded episode's id.
            if (child.getTag(2131363374) == targetTag) {
                targetView = child
                break
            }
        }

        if (targetView == null) return

        val tempRect = visibleRect
        // Rows that are hidden or less than half visible are skipped before the timer starts, so
        // the countdown only begins once the row is mostly on screen.
        if (!targetView.getGlobalVisibleRect(tempRect) || tempRect.height() < targetView.height / 2) {
            return
        }

        val currentTime = SystemClock.uptimeMillis()
        if (startTime == 0L) startTime = currentTime
        val timeDiff = currentTime - startTime
        val duration = if (extendedDuration) 6500L else 4500L

        if (timeDiff >= duration) {
            resetAnimation(parent)
            return
        }

        val density = parent.resources.displayMetrics.density
        val rect = borderRect
        val path = borderMeasure

        // Only rebuilt when the size changes, so most frames reuse both the path and its measured
        // length.
        if (lastWidth != targetView.width || lastHeight != targetView.height) {
            lastWidth = targetView.width
            lastHeight = targetView.height

            // Inset by 5dp so the thickest stroke stays inside the row's bounds.
            rect.set(
                5.0f * density,
                5.0f * density,
                targetView.width - 5.0f * density,
                targetView.height - 5.0f * density
            )

            borderPath.apply {
                reset()
                addRoundRect(rect, 10.0f * density, 10.0f * density, Path.Direction.CW)
            }
            path.setPath(borderPath, true)
        }

        val fadeFactor = if (extendedDuration) {
            // Fades in over 260 ms and out over the last 800 ms; at 130 ms the factor is 0.5, and
            // at 6100 ms of 6500 ms it is 400/800, also 0.5.
            minOf(timeDiff / 260f, minOf((duration - timeDiff) / 800f, 1f))
        } else {
            1f
        }

        val pulseFactor = if (extendedDuration) {
            (0.76f + 0.24f * sin(timeDiff / 1350.0 * 2.0 * PI).toFloat()).toFloat()
        } else {
            1f
        }

        canvas.save()
        // The path is in the child's own coordinates, so the canvas is moved to the child's
        // position.
        canvas.translate(targetView.x, targetView.y)

        val color = Color.rgb(34, 226, 245)

        // Four passes run from wide and faint to narrow and bright to build the glow.
        drawGlowStroke(density, fadeFactor, pulseFactor, canvas, 12f, 20, color)
        drawGlowStroke(density, fadeFactor, pulseFactor, canvas, 8f, 38, color)
        drawGlowStroke(density, fadeFactor, pulseFactor, canvas, 5f, 70, color)
        drawGlowStroke(density, fadeFactor, pulseFactor, canvas, 2f, 235, color)

        if (extendedDuration) {
            // A bright segment travelling along the border
            val totalLength = path.length
            // Example: a length of 1000 at 2000 ms gives a start near 952 and an end near 1092, so
            // the tracer is split into 952..1000 and 0..92.
            val start = (timeDiff % 2100L) / 2100f * totalLength
            var end = start + totalLength * 0.14f

            val tracerPath = dashPath
            tracerPath.reset()

            path.getSegment(start, minOf(end, totalLength), tracerPath, true)
            if (end > totalLength) {
                path.getSegment(0f, end - totalLength, tracerPath, true)
            }

            tracerPath.rLineTo(0f, 0f)

            strokePaint.apply {
                this.color = Color.rgb(221, 255, 255)
                alpha = (255 * fadeFactor).toInt().coerceIn(0, 255)
                strokeWidth = 2.5f * density
            }
            canvas.drawPath(tracerPath, strokePaint)
        }

        canvas.restore()

        if (extendedDuration) {
            // Only the long mode schedules another frame here.
            parent.postInvalidateOnAnimation()
        }
    }

    /**
     * Clearing targetTag makes onDraw return early, and zeroing startTime lets the next target
     * start its own timer.
     */
    fun resetAnimation(view: RecyclerView?) {
        _attachedRecycler?.removeCallbacks(clearRunnable)
        _attachedRecycler = null
        targetTag = ""
        startTime = 0L
        view?.invalidate()
    }

    companion object {
        fun FocusBorderDecoration.drawGlowStroke(
            f: Float, fadeFactor: Float, pulseFactor: Float, canvas: Canvas, strokeWidth: Float, alpha: Int, color: Int
        ) {
            strokePaint.strokeWidth = strokeWidth * f
            strokePaint.color = color
            // Example: base alpha 235 with a fade of 0.5 and a pulse of 0.76 gives 89.
            strokePaint.alpha = (alpha * fadeFactor * pulseFactor).toInt().coerceIn(0, 255)
            canvas.drawPath(borderPath, strokePaint)
        }
    }
}
