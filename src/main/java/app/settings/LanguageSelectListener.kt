/*
 * A new language pick is saved, applied to the shared localized context, and the activity
 * recreated to show it.
 */
package app.settings

import android.content.DialogInterface
import app.artwork.ViewUtils
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.appcompat.app.AppCompatActivity

class LanguageSelectListener(
    private val checkedIndex: Int,
    private val languages: Array<String>,
    private val dialog: BottomSheetDialog,
    private val activity: AppCompatActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        // Picking the already-checked entry only closes the list.
        if (which != this.checkedIndex) {
            // Any code other than en maps to ar, e.g. picking fr stores ar.
            val language = if (this.languages[which] == "en") "en" else "ar"
            if (language != LocalizedStrings.language) {
                // commit() is synchronous and returns false on failure, in which case a message
                // shows and the in-memory language stays unchanged.
                if (!LocalizedStrings.baseContext!!.getSharedPreferences("garvenix_prefs_v2", 0).edit().putString("app_language", language).commit()) {
                    ViewUtils.showToast(activity, activity.getString(R.string.settings_language_failed))
                    return
                }
                LocalizedStrings.language = language
                LocalizedStrings.appContext = LocalizedStrings.createLocalizedContext(LocalizedStrings.baseContext!!)
            }
            this.dialog.dismiss()
            activity.recreate()
        }
    }
}
