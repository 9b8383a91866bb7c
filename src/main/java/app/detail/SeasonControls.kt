/*
 * The detail screen's season controls as the episode loaders reach them: the season label, the
 * episode count, the sort-order toggle and the season picker.
 */
package app.detail

import android.view.View

class SeasonControls(
    val seasonLabel: View,
    val episodeCount: View,
    val sortToggle: View,
    val seasonSelector: View,
)
