/*
 * FocusBorderDecoration as the episode list's highlighter, under the names ScrollAnnouncer and
 * EpisodeLoadTask use: the list it is drawn on, the episode id it outlines, the start of its
 * timer and the long (animated) mode; highlight outlines another episode's row.
 */
package app.detail

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

var FocusBorderDecoration.targetView: FocusSafeRecyclerView?
    get() = _attachedRecycler
    set(value) { _attachedRecycler = value }

var FocusBorderDecoration.highlightedKey: String
    get() = targetTag
    set(value) { targetTag = value }

var FocusBorderDecoration.highlightStart: Long
    get() = startTime
    set(value) { startTime = value }

var FocusBorderDecoration.animationsEnabled: Boolean
    get() = extendedDuration
    set(value) { extendedDuration = value }

/** Outlines the row of this episode id (none for a blank id), its timer starting afresh. */
fun FocusBorderDecoration.highlight(episodeId: String) {
    targetTag = episodeId
    startTime = 0L
    _attachedRecycler?.invalidate()
}
