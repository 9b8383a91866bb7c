/*
 * The detail screen's cover while the post loads or after it failed: a spinner, a message and a
 * retry button that runs the given action.
 */
package detail

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class DetailLoadingView(context: Context, onRetry: () -> Unit) : FrameLayout(context) {
    var loading: Boolean = true
    var active: Boolean = false
    val progressView = ProgressBar(context)
    val messageView = TextView(context)
    val errorView = Button(context)

    init {
        errorView.setText(com.garvenix.orgs.R.string.retry)
        errorView.setOnClickListener { onRetry() }
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER
        column.addView(progressView)
        column.addView(messageView)
        column.addView(errorView)
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        isClickable = true
    }

    /** The spinner runs only while the screen is active and a load is going on. */
    fun updateAnimation() {
        progressView.isIndeterminate = active && loading
    }

    fun release() {
        errorView.setOnClickListener(null)
    }
}
