/*
 * Actions of lists and sheets: closing a dialog, opening a genre's titles.
 */
package listing

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.garvenix.orgs.data.model.Genre
import com.garvenix.orgs.ui.detail.DetailActivity

class DismissClickListener(private val dialog: Dialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) = dialog.dismiss()
}

/** Opens the catalog section of the genre for the given content type. */
class GenreClickAction(
    private val activity: DetailActivity,
    private val genre: Genre,
    private val contentType: String,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent().setClassName(activity, "com.garvenix.orgs.ui.catalog.SectionActivity")
            .putExtra("kind", contentType)
            .putExtra("genre", genre.id.toString())
            .putExtra("title", genre.title)
        runCatching { activity.startActivity(intent) }
    }
}
