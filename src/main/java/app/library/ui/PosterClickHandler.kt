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
                    builder.setTitle(2131887040)
                    builder.setMessage(2131887039)
                    builder.setNegativeButton(2131886481, null).setPositiveButton(2131887038, ChoiceDialogClickListener(id, 3, activity)).show()
                }
            }
            else -> ActivityLauncher.openPoster(activity, poster)
        }
    }
}
