/*
 * A Drawable that paints the shimmering loading placeholder of a LoadingOverlay: draw fills the
 * bounds with the overlay's light color, then either centers the overlay's text
 * or paints rounded placeholder shapes with a gradient band whose position follows the overlay's
 * progress. MaskAnimatorUpdateListener updates that progress on each frame. Alpha and color filter
 * changes are ignored.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup

public class BackgroundDrawable
    private constructor(val kind: Int, val target: Any) : Drawable()  {

    constructor(overlay: LoadingOverlay) : this(LOADING_OVERLAY,  overlay) {
    }

    private fun applyState(value: Int) {}

    private fun applyAlpha(value: Int){}

    private fun applyColorFilter(value: ColorFilter){}

    private fun applyTint(value:ColorFilter){}

    override fun draw(canvas: Canvas) {
        when(kind) {
            0 ->  {
                val c = target as LoadingOverlay
                // Nothing is drawn once the weak reference no longer yields a ViewGroup.
                val root = c.rootRef.get() as ViewGroup? ?: return


                val paint = c.paint
                // The paint is shared across frames, so the gradient left from the last frame is
                // cleared before the flat fill.
                paint.shader = null
                paint.color = c.colorLight
                canvas.drawRect(bounds, paint)

                if (c.text.length > 0) {
                    paint.color = c.colorAccent
                    // This gives a 14sp text size: with a scaledDensity of 2 it is 28 pixels.
                    paint.textSize = 14f * root.resources.displayMetrics.scaledDensity
                    paint.textAlign = Paint.Align.CENTER
                    canvas.drawText(
                        c.text, (bounds.width() / 2f),
                        (bounds.height() / 2f),
                        paint
                    )
                    // When text is present it replaces the skeleton shapes entirely.
                    return
                }
                // The band is one bounds-width wide and sweeps from -w to 2w as progress goes from
                // 0 to 1. With w of 300 and progress 0.5 it spans 150 to 450.
                val sheenStart: Float = c.progress * bounds.width() * 3f - bounds.width()
                val sheenEnd = c.progress * bounds.width() * 3f
                paint.apply {
                    // The middle stop mixes 90% dark with 10% accent in each channel: red values
                    // of 20 and 220 give (180 + 220) / 10 = 40.
                    shader = LinearGradient(
                        sheenStart, 0f, sheenEnd, 0f,
                        intArrayOf(
                            c.colorDark,
                            Color.rgb(
                                (Color.red(c.colorDark) * 9 + Color.red(c.colorAccent)) / 10,
                                (Color.green(c.colorDark) * 9 + Color.green(c.colorAccent)) / 10,
                                (Color.blue(c.colorDark) * 9 + Color.blue(c.colorAccent)) / 10
                            ),
                            c.colorDark
                        ),
                        floatArrayOf(0f, 0.5f, 1f),
                        Shader.TileMode.CLAMP
                    )
                }
                val fadeTarget = c.targetRef.get() as View?
                if (fadeTarget != null) {
                    val display = Rect()
                    fadeTarget.getDrawingRect(display)
                    // The target's rect is converted into root coordinates, so the placeholder
                    // lines up with that view inside the root.
                    root.offsetDescendantRectToMyCoords(fadeTarget, display)
                    LoadingOverlay.drawRoundedRect(
                        c,
                        canvas,
                        display.left.toFloat(),
                        display.top.toFloat(),
                        display.width().toFloat(),
                        display.height().toFloat()
                    )
                    val textTop: Float = display.bottom + 8f * c.density
                    // The two text bars are drawn only if they start above the bottom of the
                    // bounds.
                    if (textTop < bounds.height()) {
                        LoadingOverlay.drawRoundedRect(
                            c,
                            canvas,
                            5f * c.density,
                            textTop,
                            bounds.width() * 0.84f,
                            11f * c.density
                        )
                        LoadingOverlay.drawRoundedRect(
                            c,
                            canvas,
                            5f * c.density,
                            textTop + 17f * c.density,
                            bounds.width() * 0.60f,
                            8f * c.density
                        )
                    }
                } else {
                    // placeholder grid of three columns and three rows
                    val pad: Float = 12f * c.density
                    // Three columns share the width with four gaps: a width of 360 at density 1
                    // gives pad 12, cardH (360 − 48) / 3 = 104 as the column width, and cardW
                    // 150.8 as the tile height.
                    var cardH = (bounds.width() - pad * 4) / 3f
                    if (cardH < 1f) cardH = 1f
                    val cardW: Float = cardH * 1.45f
                    for (i in 0 until 9) {
                        val column = i % 3
                        val x = pad + column * (cardH + pad)
                        // Each row advances by the tile height plus 42dp, leaving room for the two
                        // label bars beneath each tile.
                        val y = pad + (i / 3) * (cardW + 42f * c.density)
                        LoadingOverlay.drawRoundedRect(c, canvas, x, y, cardH, cardW)
                        LoadingOverlay.drawRoundedRect(
                            c,
                            canvas,
                            x,
                            y + cardW + 8f * c.density,
                            cardH * 0.85f,
                            10f * c.density
                        )
                        LoadingOverlay.drawRoundedRect(
                            c,
                            canvas,
                            x,
                            y + cardW + 24f * c.density,
                            cardH * 0.60f,
                            7f * c.density
                        )
                    }
                }
                // The shader is cleared so later uses of the shared paint do not inherit the
                // gradient.
                paint.shader = null
            }
        }

    }

    override fun setAlpha(alpha: Int) {
        when (kind) {

        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        when (kind) {

        }
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return when (kind) {
            0 -> -1 /* PixelFormat.OPAQUE */
            else -> 0 /* PixelFormat.UNKNOWN */
        }
    }

    override fun getOutline(outline: Outline) {
        when (kind) {
            else -> {
                // The overlay kind uses Drawable's default outline.
                super.getOutline(outline)
            }
        }

    }

    private companion object {
        const val LOADING_OVERLAY = 0
    }
}
