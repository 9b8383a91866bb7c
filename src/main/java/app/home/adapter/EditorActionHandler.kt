/*
 * Keyboard action listener that, on the search action, runs a search with the field's text, hides
 * the keyboard and reports the event as consumed; other actions return false so default handling
 * continues.
 */
package app.home.adapter

import android.view.KeyEvent
import android.widget.TextView
import com.garvenix.orgs.ui.search.SearchActivity

class EditorActionHandler(
    val value: SearchActivity
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val activity = value
        var isHandled = false
        // 3 is EditorInfo.IME_ACTION_SEARCH
        if (actionId == 3) {
            activity.search(activity.binding.searchInput.text.toString(), false)
            activity.hideKeyboard()
            isHandled = true
        }
        return isHandled
    }
}
