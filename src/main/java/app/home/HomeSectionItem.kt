/*
 * Wraps one HomeSection as a home list entry, with a labelled toString.
 */
package app.home

import com.garvenix.orgs.data.model.HomeSection

data class HomeSectionItem(val section: HomeSection) : HomeItem() {
    override fun toString(): String = "Section(section=$section)"
}
