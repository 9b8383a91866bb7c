/*
 * The spinner the players show over the video while a stream prepares or buffers: a centred,
 * indeterminate progress bar. The screens and bindings that hold it show and hide it.
 */
package com.garvenix.orgs.ui.player

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

class PlaybackLoadingView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        addView(
            ProgressBar(context).apply { isIndeterminate = true },
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
    }
}
