/*
 * The home pages fetched for one content revision (key), in page order, and the offsets of the
 * layout's blocks. update stores a fetched page (a new revision drops the pages of the old one);
 * merge gives the rows of all stored pages in order; lookup answers whether the shown sections
 * still belong to the revision held.
 */
package app.home

import com.garvenix.orgs.data.model.HomeSection
import java.util.TreeMap

class HomeSectionRequest {
    @JvmField var key: Any? = null
    @JvmField var offsets: Map<Int, Int> = emptyMap()
    private val pages = TreeMap<Int, List<HomeSection>>()

    fun update(page: Int, revision: String, sections: List<HomeSection>) {
        if (revision != key) {
            pages.clear()
            key = revision
        }
        pages[page] = sections
    }

    /** The stored pages' rows in page order; before any page is stored, [fresh] as it is. */
    fun merge(current: List<HomeSection>, fresh: List<HomeSection>): List<HomeSection> =
        if (pages.isEmpty()) fresh else pages.values.flatten()

    fun lookup(revision: String?, sections: List<HomeSection>, strict: Boolean): List<HomeSection>? =
        if (revision != null && revision == key && (sections.isNotEmpty() || !strict)) sections else null
}
