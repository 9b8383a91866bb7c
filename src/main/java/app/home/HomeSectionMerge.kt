/*
 * Merges a fresh home page into the rows on screen. A fresh section whose poster ids are the ones
 * seen on the last fetch of the same key (seenPosterIds) keeps the row on screen, with the posters
 * appended to it since; any other fresh section replaces it.
 */
package app.home

import app.home.util.HomeUtils
import com.garvenix.orgs.data.model.HomeSection

internal fun HomeFragment.mergeSections(current: List<HomeSection>, fresh: List<HomeSection>): List<HomeSection> {
    val shown = current.associateBy { HomeUtils.sectionKey(it) }
    return fresh.map { section ->
        val key = HomeUtils.sectionKey(section)
        val old = shown[key]
        if (old != null && seenPosterIds[key] == section.posters.map { it.id }.toSet()) old else section
    }
}
