/*
 * Helpers shared by the download sheets: sizes in dp, the sheet manager, the rows of the choice
 * lists and the snapshot entries of the downloads list, the quality picker and the chooser that
 * opens a finished file.
 */
package app.download2

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.download.DownloadItem
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Source
import com.google.android.material.bottomsheet.BottomSheetDialog

object DownloadDialogs {

    /** The one manager of the download sheets of every activity. */
    val sheetManager = SheetManager()

    fun dpToPxForActivity(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Walks the context wrappers down to the activity, or null when there is none. */
    fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current != null) {
            if (current is Activity) return current
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * Sources a download sheet may list: a url is needed, and YouTube sources (by type or by
     * address) are never playable here.
     */
    fun filterPlayableSources(sources: List<Source>): List<Source> =
        sources.filter { source ->
            source.url.isNotBlank() &&
                !source.type.equals("youtube", ignoreCase = true) &&
                !source.url.contains("youtube.com") &&
                !source.url.contains("youtu.be")
        }

    /**
     * The snapshot entry of a film or episode row: keyed by the download id, with the values the
     * row shows as content and the item itself as model.
     */
    fun createChoiceEntry(type: String, item: DownloadItem): DownloadsRowSnapshot =
        DownloadsRowSnapshot(
            type = type,
            key = item.id.toString(),
            content = listOf(
                item.title, item.sourceName, item.genre, item.thumbnailUrl, item.sourcePath,
                item.state, item.status, item.downloadedBytes, item.totalBytes
            ),
            model = item
        )

    /**
     * A choice row: a vertical layout with a title and a subtitle line, filled from [row] when one
     * is given.
     */
    fun createChoiceRow(context: Context, row: Row?): LinearLayout {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            minimumHeight = dpToPxForActivity(context, 56)
            val horizontal = dpToPxForActivity(context, 20)
            val vertical = dpToPxForActivity(context, 10)
            setPadding(horizontal, vertical, horizontal, vertical)
            val outValue = TypedValue()
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                setBackgroundResource(outValue.resourceId)
            }
        }
        layout.addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) })
        layout.addView(TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            alpha = 0.7f
        })
        if (row != null) bindChoiceRow(layout, row)
        return layout
    }

    /** Fills a row made by [createChoiceRow]; an empty subtitle hides its line. */
    fun bindChoiceRow(layout: LinearLayout, row: Row) {
        (layout.getChildAt(0) as TextView).text = row.title
        val subtitle = layout.getChildAt(1) as TextView
        subtitle.text = row.subtitle
        subtitle.visibility = if (row.subtitle.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Lets the user pick the stream quality of [title]. Returns the shown sheet, or null when no
     * live activity can host it; a pick calls [onPicked], any other dismissal [onCancel].
     */
    fun showQualitySheet(
        context: Context,
        title: String,
        choices: List<StreamChoice>,
        onCancel: () -> Unit,
        onPicked: (StreamChoice) -> Unit,
    ): Dialog? {
        val activity = findActivity(context) ?: return null
        if (activity.isFinishing || activity.isDestroyed || sheetManager.isSheetOpen(activity)) return null
        val dialog = BottomSheetDialog(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        list.addView(createChoiceRow(activity, Row(activity.getString(R.string.video_quality), title)))
        var picked = false
        for (choice in choices) {
            val subtitle = listOf(choice.deliveryKind, choice.audioVariant).filter { it.isNotBlank() }.joinToString(" · ")
            list.addView(createChoiceRow(activity, Row(choice.quality, subtitle)).apply {
                setOnClickListener {
                    picked = true
                    dialog.dismiss()
                    onPicked(choice)
                }
            })
        }
        dialog.setContentView(list)
        sheetManager.setDismissHandler({ if (!picked) onCancel() }, dialog, activity)
        return if (sheetManager.show(dialog)) dialog else null
    }

    /** Opens [uri] in an app the user picks; [name] titles the chooser. */
    fun openMediaChooser(context: Context, uri: Uri, name: String, mimeType: String) {
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType.ifBlank { "*/*" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(view, name)
        if (findActivity(context) == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
