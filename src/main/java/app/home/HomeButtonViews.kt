package app.home

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.artwork.MediaUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.HomeButton

/**
 * The home buttons of a "buttons" section (HomeAdapter) and of a button list (HomeSectionAdapter):
 * an optional icon and the label in one row. The section's button style picks the outline:
 * "outlined" draws a framed button, any other style ("quiet") a plain chip.
 */
object HomeButtonViews {

    /** Builds an empty button; the list form ([compact]) is slimmer than the row form. */
    @JvmStatic
    fun create(context: Context, compact: Boolean): ButtonLayout {
        val density = context.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        return ButtonLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val vertical = dp(if (compact) 8 else 12)
            setPadding(dp(16), vertical, dp(16), vertical)
            isClickable = true
            isFocusable = true
            addView(ImageView(context), LinearLayout.LayoutParams(dp(20), dp(20)))
            addView(TextView(context).apply { setPadding(dp(8), 0, 0, 0) })
        }
    }

    /** Shows [button] in [layout] with [style]; a tap runs [onClick]. */
    @JvmStatic
    fun bind(layout: ButtonLayout, button: HomeButton, style: String?, onClick: () -> Any?) {
        val icon = layout.getChildAt(0) as ImageView
        val label = layout.getChildAt(1) as TextView
        label.text = button.label
        layout.contentDescription = button.label
        icon.visibility = if (button.icon.isBlank()) View.GONE else View.VISIBLE
        if (button.icon.isNotBlank()) MediaUtils.loadThumbnail(icon, button.icon)
        layout.setBackgroundResource(
            if (style == "outlined") R.drawable.button_grey_corners else R.drawable.bg_chip_unselected
        )
        layout.setOnClickListener { onClick() }
    }
}
