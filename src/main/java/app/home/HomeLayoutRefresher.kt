/*
 * Rebuilds the displayed sections only when the saved panel settings differ from the current ones
 * and an attached view already holds sections.
 */
package app.home

import app.companion.PanelSettings

internal suspend fun HomeFragment.refreshHomeLayout() {
    val lastLayout = PanelSettings.settings
    val current = PanelSettings.get()
    if (binding != null && isAdded && lastLayout != current && sections.isNotEmpty()) {
        sectionAdapter.setSections(buildSections(sections))
    }
}
