/*
 * A row of SourceAdapter's settings mode (layout item_setting): the setting's text and the check
 * shown on the selected row.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.R

class SettingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textView: TextView = ViewCompat.requireViewById(view, R.id.setting_text)
    val checkView: View = ViewCompat.requireViewById(view, R.id.setting_check)
}
