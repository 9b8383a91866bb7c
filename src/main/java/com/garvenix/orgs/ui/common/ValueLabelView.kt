/*
 * Text view that shows a value followed by a unit taken from the unit attribute, formatted through
 * the time_left string. setValue rebuilds the text on each call and draws everything from the
 * unit's last occurrence to the end at 11sp in grey, so the unit looks smaller and muted next to
 * the value.
 */
package com.garvenix.orgs.ui.common

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import com.garvenix.orgs.R
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.AppCompatTextView

class ValueLabelView(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatTextView(context, attrs, android.R.attr.textViewStyle) {
    private val unit: String

    init {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.ValueLabelView,
            android.R.attr.textViewStyle,
            0,
        )
        // A missing attribute gives an empty unit.
        unit = a.getString(R.styleable.ValueLabelView_unit).orEmpty()
        a.recycle()

        // Adds 2dp of extra line spacing, converted with the display density, and keeps the
        // spacing multiplier at 1.
        setLineSpacing(2f * resources.displayMetrics.density, 1f)
        // Formats an empty value once, so the styled unit shows before any value is set.
        setValue("")
    }

    fun setValue(value: CharSequence) {
        val text = context.getString(R.string.time_left, value, unit)
        // The last occurrence is used, so a unit string that also appears inside the value is not
        // styled there. If the unit is not found at all, index 0 styles the whole text.
        val unitStart = text.lastIndexOf(unit).let { if (it >= 0) it else 0 }
        setText(SpannableString(text).apply {
            setSpan(
                AbsoluteSizeSpan(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        11f,
                        resources.displayMetrics,
                    ).toInt(),
                ),
                unitStart,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey_200)),
                unitStart,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        })
    }
}
