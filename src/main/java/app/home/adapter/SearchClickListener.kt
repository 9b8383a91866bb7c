/*
 * Click handler for the search screen in which id picks the action: two language buttons, closing
 * voice input, toggling the microphone, finishing, clearing the field, or requesting voice input
 * for any other id.
 */
package app.home.adapter

import android.view.View
import com.garvenix.orgs.ui.search.SearchActivity

class SearchClickListener(
    val value: SearchActivity,
    val id: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = value
        when (id) {
            0 -> activity.applyLanguage("ar-EG")
            1 -> activity.applyLanguage("en-US")
            2 -> activity.stopVoiceInput()
            3 -> activity.stopVoiceInput()
            4 -> {
                if (activity.isListening) {
                    try {
                        // Errors from stopping the recognizer are swallowed so the listening flag
                        // below is always reset.
                        activity.speechRecognizer?.run { stopListening() }
                    } catch (e: Throwable) {
                    }
                    activity.setListening(false)
                } else activity.startVoiceRecognition()
            }

            5 -> activity.finish()
            6 -> {
                activity.binding.searchInput.setText("")
                activity.hideKeyboard()
            }

            else -> activity.requestVoiceInput()
        }
    }
}
