/*
 * Text view that can force all four compound drawables to one square size. The drawableSize
 * attribute is read once, and if it is positive, each existing drawable gets bounds of that size
 * before being set again.
 */
package com.garvenix.orgs.ui.common

import android.content.Context
import android.util.AttributeSet
import com.garvenix.orgs.R
import androidx.appcompat.widget.AppCompatTextView

class IconLabelView(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatTextView(context, attrs, android.R.attr.textViewStyle) {

    init {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.IconLabelView,
            android.R.attr.textViewStyle,
            0,
        )
        val drawableSize = a.getDimensionPixelSize(R.styleable.IconLabelView_drawableSize, 0)
        a.recycle()

        if (drawableSize > 0) {
            val drawables = compoundDrawablesRelative
            drawables.forEach { it?.setBounds(0, 0, drawableSize, drawableSize) }
            // setCompoundDrawablesRelative keeps the bounds just set, taking the drawables in
            // start, top, end, bottom order. Absent drawables stay null.
            setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3])
        }
    }
}
