/*
 * Builds a button-like filter control in code: a small grey title above a bold value in a vertical
 * column, with a down arrow pinned to the end. The constructor assembles the views once. setLabels
 * then updates both texts, the spoken description and the value colour, so nothing shows until it
 * has been called. Screen readers treat the control as a button and skip the decorative arrow.
 */
package com.garvenix.orgs.ui.channels

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.artwork.ViewUtils
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import androidx.core.content.ContextCompat

class ChannelFilterView(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)

    init {
        setBackgroundResource(R.drawable.background_button)
        isClickable = true
        isFocusable = true
        // A 48dp minimum keeps the control tall enough to tap even with short text.
        minimumHeight = 48.dpToPx(context)

        val textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        titleView.apply {
            textSize = 10f
            setTextColor(ContextCompat.getColor(context, R.color.grey_200))
        }
        subtitleView.apply {
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setTypeface(null, Typeface.BOLD)
        }
        // Both lines stay on a single line and end with an ellipsis, so long values never make the
        // control taller.
        listOf(titleView, subtitleView).forEach { text ->
            text.isSingleLine = true
            text.ellipsize = TextUtils.TruncateAt.END
            textColumn.addView(
                text,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        addView(
            textColumn,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                marginStart = 10.dpToPx(context)
                // The 26dp end margin leaves room for the arrow: 14dp of width plus its 8dp end
                // margin is 22dp, which leaves a 4dp gap before the text.
                marginEnd = 26.dpToPx(context)
            },
        )

        val arrow = ImageView(context).apply {
            setImageResource(R.drawable.ic_arrow_down_grey)
            imageTintList =
                android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.grey_200),
                )
            // The arrow is only decoration. The spoken label comes from the contentDescription set
            // in setLabels.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(
            arrow,
            LayoutParams(14.dpToPx(context), 14.dpToPx(context), Gravity.CENTER_VERTICAL or Gravity.END).apply {
                marginEnd = 8.dpToPx(context)
            },
        )
    }

    /**
     * Reporting the Button class makes accessibility services announce the control as a button.
     */
    override fun getAccessibilityClassName(): CharSequence = "android.widget.Button"

    fun bind(title: String, value: String, enabled: Boolean) {
        titleView.text = title
        subtitleView.text = value
        // Title and value are joined through the localized channel_filter_header template, so a
        // screen reader hears both in one label.
        contentDescription = LocalizedStrings.getString(R.string.channel_filter_header, title, value)
        // An enabled filter shows its value in the accent colour; otherwise the value stays white,
        // as it was at construction.
        subtitleView.setTextColor(
            ContextCompat.getColor(
                context,
                if (enabled) R.color.colorAccent else R.color.white,
            ),
        )
    }

    private companion object {
        /**
         * Lets sizes be written as 14.dpToPx(context), converting through ViewUtils.dpToPx.
         */
        fun Int.dpToPx(context: Context): Int {
            return ViewUtils.dpToPx(context, this.toFloat())
        }
    }
}
