/*
 * Reports progress while sources are tried. It records the matching source index on the loader and
 * shows the resolved server name, with a current-of-total count when enabled, in the status
 * dialog.
 */
package app.playback

import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerConfigManager

class SourceSelectionHandler(
    private val sources: EpisodeMetadata,
    private val host: PlaybackLoader,
    private val showCount: Boolean
) : Function4<Any?, Any?, Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any {
        val current = p1 as Int
        val total = p2 as Int
        val source = p3 as Source
        val loading = p4 as Boolean
        var index = sources.sources.indexOf(source)
        // A source missing from the list gives -1 from indexOf and is treated as index 0.
        if (index < 0) {
            index = 0
        }
        host.selectedIndex = index
        var title = ServerConfigManager.resolveServerName(index, source)
        val dialog = host.statusDialog
        // The count is added only when there are at least two sources.
        if (showCount && total > 1) {
            title = host.context.getString(2131887204, current, total, title)
        }
        // A closed dialog is left alone, though selectedIndex has already changed.
        if (!dialog.isClosed) {
            dialog.message = title
            dialog.isLoading = loading
            dialog.refresh()
        }
        return kotlin.Unit
    }
}
