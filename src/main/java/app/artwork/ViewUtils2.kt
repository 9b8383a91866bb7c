package app.artwork

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.snackbar.Snackbar
import com.garvenix.orgs.R
import java.util.WeakHashMap

object ViewUtils {
    private val pendingRunnables = WeakHashMap<View, Runnable>()

    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).toInt()

    fun gridColumns(context: Context): Int {
        val width = context.resources.configuration.screenWidthDp
        return when {
            width >= 960 -> 6
            width >= 760 -> 5
            width >= 600 -> 4
            else -> 3
        }
    }

    fun View.setVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    // Hides at once; shows after a delay, replacing any pending reveal of the same view.
    fun View.setVisibleAnimated(visible: Boolean) {
        pendingRunnables.remove(this)?.let { removeCallbacks(it) }
        if (!visible) {
            visibility = View.GONE
        } else if (visibility != View.VISIBLE) {
            val runnable = Runnable {
                alpha = 0f
                translationY = 12f * resources.displayMetrics.density
                scaleX = 0.98f
                scaleY = 0.98f
                visibility = View.VISIBLE
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(350)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .start()
            }
            pendingRunnables[this] = runnable
            postDelayed(runnable, 350)
        }
    }

    fun showToast(context: Context?, message: String) {
        if (context == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastNow(context, message)
        } else {
            Handler(Looper.getMainLooper()).post { showToastNow(context, message) }
        }
    }

    private fun showToastNow(context: Context, message: String) {
        // On API 25 a Snackbar on the hosting activity is shown instead of a toast.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext?.takeIf { c -> c !== it } }
                .filterIsInstance<Activity>()
                .firstOrNull()
                ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val root = activity.findViewById<View>(android.R.id.content) ?: return
            if (root.isAttachedToWindow) Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun openUrl(context: Context?, url: String?): Boolean {
        if (context == null || url.isNullOrBlank()) return false
        return runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            showToast(context, context.getString(R.string.error_no_browsers))
            false
        }
    }
}
