/*
 * Small widgets of the detail screen: the episode list's spacing, its snackbar and the source picker.
 */
package widgets

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Source
import com.google.android.material.snackbar.Snackbar

/** Space below every row but the last. */
class EpisodeSpacing(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        outRect.bottom = if (position in 0 until last) space else 0
    }
}

object Snackbars {
    /** A long snackbar whose retry button runs [onRetry]. */
    @JvmStatic
    fun show(root: View, message: String, onRetry: () -> Unit): Snackbar {
        val bar = Snackbar.make(root, message, Snackbar.LENGTH_LONG)
        bar.setAction(R.string.retry) { onRetry() }
        bar.show()
        shown = java.lang.ref.WeakReference(bar)
        return bar
    }

    private var shown: java.lang.ref.WeakReference<Snackbar>? = null

    /** Dismisses the last snackbar shown, when it still stands in the window of [root]. */
    @JvmStatic
    fun dismiss(root: View?) {
        val bar = shown?.get() ?: return
        if (root != null && bar.view.rootView !== root.rootView) return
        bar.dismiss()
        shown = null
    }

    /** As show, for a screen whose content view may be gone; then nothing is shown. */
    @JvmStatic
    @JvmName("showIfPresent")
    fun show(root: View?, message: String, onRetry: () -> Unit): Snackbar? = root?.let { show(it, message, onRetry) }



    /** The message shown when a failure brings none of its own. */
    @JvmStatic
    fun defaultErrorMessage(activity: Activity): String = activity.getString(R.string.error)
}


object SourcePicker {
    /**
     * Lists the sources by title and quality; a tap hands its index to [onPicked], the automatic
     * choice hands [selected] to [onChosen], and [onDismiss] runs when the list closes.
     */
    @JvmStatic
    fun show(
        activity: Activity,
        sources: List<Source>,
        selected: Int,
        onPicked: (Int) -> Unit,
        onDismiss: (() -> Unit)?,
        onChosen: (Int) -> Any?,
    ) {
        val labels = Array(sources.size) { i ->
            val source = sources[i]
            listOf(source.title, source.quality).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { (i + 1).toString() }
        }
        AlertDialog.Builder(activity)
            .setItems(labels) { _, which -> onPicked(which) }
            .setNeutralButton(R.string.quality_auto) { _, _ -> onChosen(selected) }
            .setOnDismissListener { onDismiss?.invoke() }
            .show()
    }

    /**
     * Lists the sources with [selected] checked; a tap closes the list and hands its index to
     * [onPicked]. Closing it any other way (the [cancelLabel] button where given, back or outside)
     * runs [onCancel].
     */
    @JvmStatic
    fun show(activity: Activity, sources: List<Source>, selected: Int, onPicked: (Int) -> Unit, cancelLabel: String?, onCancel: () -> Unit) {
        val labels = Array(sources.size) { i ->
            val source = sources[i]
            listOf(source.title, source.quality).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { (i + 1).toString() }
        }
        var picked = false
        val builder = AlertDialog.Builder(activity)
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                picked = true
                dialog.dismiss()
                onPicked(which)
            }
            .setOnDismissListener { if (!picked) onCancel() }
        if (cancelLabel != null) builder.setNegativeButton(cancelLabel, null)
        builder.show()
    }

}
