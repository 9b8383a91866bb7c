/*
 * Handles a poster click according to the action code fixed at construction. Code 0 sends the
 * poster's id to a dialog through PosterDialogListener, and any other code hands the poster to
 * ActivityLauncher.
 */
package app.library.ui

import app.jobs.ActivityLauncher
import com.garvenix.orgs.data.model.Poster
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.ui.library.MyListActivity
import com.garvenix.orgs.R

/** الإجراء 0: حوار تأكيد لمعرّف الشريحة؛ غير ذلك: فتح صفحة الشريحة. */
class PosterClickHandler(
    val activity: MyListActivity,
    val action: Int
) : (Poster) -> Unit {
    override fun invoke(poster: Poster) {
        when (action) {
            0 -> {
                val id = poster.id
                // A blank id does nothing at all, so PosterDialogListener never receives an empty
                // id.
                if (!id.isBlank()) {
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle(R.string.poster_click_handler_title)
                    builder.setMessage(R.string.poster_remove_title)
                    builder.setNegativeButton(R.string.downloads_select_mode_exit, null).setPositiveButton(R.string.poster_remove_message, ChoiceDialogClickListener(id, 3, activity)).show()
                }
            }
            else -> ActivityLauncher.openPoster(activity, poster)
        }
    }
}
