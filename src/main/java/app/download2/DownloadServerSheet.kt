/*
 * The parts of DownloadDialogs that fill and open the download server sheet. They need
 * ServerResolver and DownloadSheetController, so they stand apart from the object's other helpers
 * and are called the same way, as DownloadDialogs.refreshSourceList and
 * DownloadDialogs.showDownloadSourcePicker.
 */
package app.download2

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.jobs.LazyAction
import app.library.SessionStore
import kotlinx.coroutines.launch
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerResolver
import com.garvenix.orgs.databinding.SheetServersBinding
import com.garvenix.orgs.ui.player.ServerAdapter
import kotlin.jvm.internal.Ref

/**
 * Fills the download server sheet in the cached server order and keeps that order in selected,
 * so a rebind after a new order replaces the rows. Servers the order leaves out follow in their
 * given order. The binding is the sheet's own; its title and hint stay as set.
 */
fun DownloadDialogs.refreshSourceList(
    binding: SheetServersBinding,
    selected: Ref.ObjectRef<ArrayList<Source>?>,
    servers: ArrayList<Source>,
    adapter: ServerAdapter,
) {
    val ordered = ArrayList<Source>(servers.size)
    for (index in ServerResolver.sortSources(servers)) {
        servers.getOrNull(index)?.let { if (it !in ordered) ordered.add(it) }
    }
    servers.filterTo(ordered) { it !in ordered }
    selected.element = ordered
    adapter.setSources(ordered)
}

/**
 * Opens the server sheet of a film's download with the poster's playable sources (LazyAction kind
 * 5); a poster without one (a list's short poster) is fetched whole first (checkPosterSources).
 */
fun DownloadDialogs.showDownloadSourcePicker(activity: AppCompatActivity, poster: Poster) {
    val servers = ArrayList(filterPlayableSources(poster.sources))
    if (servers.isEmpty()) {
        val generation = SessionStore.sessionGeneration
        activity.lifecycleScope.launch { checkPosterSources(activity, poster, generation) }
    } else {
        LazyAction(activity, poster, servers, 5).invoke()
    }
}

/**
 * Starts the download of one episode, keyed "e:posterId:season:number": the unlock gate
 * (showDownloadGate, which opens nothing while the activity is gone or a sheet is already open
 * on it), then the server sheet through open.
 */
fun DownloadDialogs.startDownload(activity: AppCompatActivity, key: String, open: () -> Any?) =
    showDownloadGate(activity, key) { open() }
