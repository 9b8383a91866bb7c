/*
 * Pairs a home layout manifest with its rows, and prints them with a Saved prefix.
 */
package app.home

import com.garvenix.orgs.data.model.HomeLayoutManifest
import com.garvenix.orgs.data.model.HomeSection

internal data class SavedHomeLayout(
    val manifest: HomeLayoutManifest,
    val rows: List<HomeSection>,
) {
    override fun toString(): String = "Saved(manifest=$manifest, rows=$rows)"
}
