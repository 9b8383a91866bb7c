/*
 * Small static helpers named by the catalogue's chips and buttons: the intent that opens a
 * catalogue section (SectionActivity reads title, kind, genre and order from its extras) and a
 * null-safe equality.
 */
package app.catalog

import android.content.Context
import android.content.Intent
import com.garvenix.orgs.ui.catalog.SectionActivity

object ChipColorResolver {
    @JvmStatic
    fun sectionIntent(context: Context, title: String?, kind: String, genre: String, order: String): Intent =
        Intent(context, SectionActivity::class.java)
            .putExtra("title", title)
            .putExtra("kind", kind)
            .putExtra("genre", genre)
            .putExtra("order", order)

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b
}
