/*
 * Shows a destination prompt on the main thread; a returned path is stored with a remember flag in
 * session preferences and confirmed with a message.
 */
package app.settings

import app.artwork.ViewUtils
import app.download2.DestinationPrompt
import app.library.SessionStore
import app.prefs.RegexUtils
import com.garvenix.orgs.R
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks for a download destination and, when one is chosen, stores it as the
 * remembered default.
 */
class DownloadDestinationSaver(private val activity: AppCompatActivity) {

    suspend fun save() {
        // Main.immediate avoids a re-dispatch when already on the main thread; a null path leaves
        // both preferences untouched.
        val path = withContext(Dispatchers.Main.immediate) { DestinationPrompt(activity).show() }
        if (path != null) {
            RegexUtils.putString(SessionStore.sp, "download_destination_default_v2", path)
            RegexUtils.putString(SessionStore.sp, "download_remember_destination_v3", "1")
            ViewUtils.showToast(activity, activity.getString(R.string.download_destination_custom))
        }
    }
}
