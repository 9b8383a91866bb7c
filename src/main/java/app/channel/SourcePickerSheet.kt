/*
 * The channel screen's source picker: a bottom sheet that lists the channel's streams, each row
 * labelled by its quality and provider with the playing one marked; a tap closes the sheet and
 * plays that stream through the row's choice. While more providers are loading a line says so;
 * otherwise a last row asks for them again. The screen refreshes the list through update as its
 * sources change, and hears of the sheet closing through onDismiss.
 */
package app.channel

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.artwork.ViewUtils
import app.jobs.BaseActivity
import app.ui2.Choice
import com.garvenix.orgs.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class SourcePickerSheet(private val activity: BaseActivity, private val onDismiss: () -> Any?) {
    val dialog = BottomSheetDialog(activity)
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    init {
        dialog.setContentView(NestedScrollView(activity).apply { addView(rows) })
        dialog.setOnDismissListener { onDismiss() }
    }

    fun show() = dialog.show()

    /**
     * providers holds one entry per source, in the screen's order; choices turns a source's index
     * into its Choice (label, whether it plays now, and what picking it does).
     */
    fun update(preferredProvider: String?, providers: List<String?>, loading: Boolean, onRefresh: () -> Any?, choices: (Any?) -> Any?) {
        rows.removeAllViews()
        rows.addView(line(listOfNotNull(activity.getString(R.string.select_player_server), preferredProvider?.takeIf { it.isNotBlank() }).joinToString(" · "), true))
        providers.forEachIndexed { index, provider ->
            val choice = choices(index) as Choice
            val label = listOf(choice.quality, provider.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
            rows.addView(line(label.ifBlank { (index + 1).toString() }, choice.selected).apply {
                setOnClickListener {
                    dialog.dismiss()
                    choice.choose()
                }
            })
        }
        if (loading) {
            rows.addView(line(activity.getString(R.string.loading), false))
        } else {
            rows.addView(line(activity.getString(R.string.load_more), false).apply { setOnClickListener { onRefresh() } })
        }
    }

    private fun line(text: String, bold: Boolean): TextView = TextView(activity).apply {
        this.text = text
        textSize = 15f
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
        val pad = ViewUtils.dpToPx(activity, 14f)
        setPadding(pad, pad, pad, pad)
    }
}
