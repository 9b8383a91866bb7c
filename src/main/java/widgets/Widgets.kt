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
        return bar
    }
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
        onChosen: (Int) -> Unit,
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
}
