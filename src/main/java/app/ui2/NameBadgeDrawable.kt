/*
 * Draws vector paths in a 24-unit box mapped onto the bounds. The layers are a filled outline in
 * the badge's selected colour, a faint white circle, and a round white check stroke.
 * badge.diamond() chooses one of two outline paths. The alpha applies to all three layers, and the
 * circle is drawn at 22% of it.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser
import app.diagnostics.SwitchTask
import com.garvenix.orgs.data.model.NameBadge

/** Draws the badge shape with a check mark in a 24x24 box, scaled around its centre by [scale]. */
class NameBadgeDrawable(
    badge: NameBadge,
    val onUpdate: SwitchTask
) : Drawable() {
    val diamondPath: Path = PathParser.createPathFromPathData(
        if (badge.diamond()) {
            "M12 2.4 21.6 12 12 21.6 2.4 12 12 2.4Z"
        } else {
            "M12 2.2l2.22 1.48 2.66-.33 1.12 2.43 2.43 1.12-.33 2.66L21.58 12l-1.48 2.22.33 2.66-2.43 1.12-1.12 2.43-2.66-.33L12 21.58l-2.22-1.48-2.66.33-1.12-2.43-2.43-1.12.33-2.66L2.42 12 3.9 9.78l-.33-2.66L6 6l1.12-2.43 2.66.33L12 2.2Z"
        }
    )
    val checkPath: Path = PathParser.createPathFromPathData("M8.6 12.15l2.25 2.25 4.7-5")
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * parseColor throws IllegalArgumentException if the badge's colour string is not a valid
     * colour.
     */
    val selectedColor = Color.parseColor(badge.selectedColor())
    var badgeAlpha = 255
    var scale = 1f

    override fun draw(canvas: Canvas) {
        // onUpdate runs on every draw, before anything is painted.
        onUpdate.invoke()
        val saveCount = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Example: 48x48 bounds give a factor of 2 per unit, and scale 1.06 then enlarges about
        // point (12,12), the box centre, so the badge pulses in place.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        canvas.scale(scale, scale, 12f, 12f)
        paint.style = Paint.Style.FILL
        paint.color = selectedColor
        paint.alpha = badgeAlpha
        canvas.drawPath(diamondPath, paint)
        paint.color = Color.WHITE
        // Example: alpha 255 gives a circle alpha of 56.
        paint.alpha = (badgeAlpha * 0.22f).toInt()
        canvas.drawCircle(9f, 7f, 3.2f, paint)
        paint.alpha = badgeAlpha
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.2f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(checkPath, paint)
        // Restoring to the saved count keeps the translate and both scales from leaking into later
        // drawing on the canvas.
        canvas.restoreToCount(saveCount)
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun setAlpha(value: Int) {
        // Out-of-range values are clamped, so 300 becomes 255 and -5 becomes 0.
        badgeAlpha = value.coerceIn(0, 255)
        invalidateSelf()
    }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }
}
