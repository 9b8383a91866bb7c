/*
 * The search field of a filter dialog: each change of its text shows only the options whose label
 * contains it (ignoring case); an empty text shows them all again.
 */
package app.channelfilter

import android.text.Editable
import android.text.TextWatcher
import com.garvenix.orgs.data.model.ChannelDirectoryFilters

class ExpiryPolicy(
    private val adapter: OptionAdapter,
    private val options: List<ChannelDirectoryFilters.Option>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val query = s?.toString()?.trim().orEmpty()
        adapter.items = if (query.isEmpty()) ArrayList(options) else ArrayList(options.filter { it.label.contains(query, ignoreCase = true) })
        adapter.notifyDataSetChanged()
    }
}
