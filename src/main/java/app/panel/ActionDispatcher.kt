/*
 * Maps a small integer, fixed at construction, to one single-argument callback, so one class can
 * stand in for many lambdas. Each branch casts its argument to the type that kind expects and
 * returns either a value or Unit. Several kinds read fields of posters, genres and download items,
 * and two read the shared DownloadService.items map. The fallback branch loads the stored
 * downloads for a Context, then removes failed ones and finished ones whose files are gone.
 */
package app.panel

import android.content.Context
import android.view.View
import androidx.activity.OnBackPressedCallback
import app.companion.SessionTracker
import app.download.DownloadItem
import app.download.DownloadUtils
import app.update.UpdateViewModel
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Genre
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Slide
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONObject

/**
 * Single-argument callbacks shared in one class; [index] selects which one runs.
 * Kinds 1 and 2, copies of kotlinx.coroutines internals that nothing builds, are not kept.
 */
class ActionDispatcher(val index: Int) : (Any?) -> Any? {

    /**
     * Any index without its own branch, including 1, 2 and negative values, reaches the else
     * branch and casts its argument to Context; an argument of the wrong type throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        return when (index) {
            0 -> String.format("", (p1 as Byte).toInt() and 0xFF)
            3 -> {
                p1 as Throwable
                // Only clears the flag; the throwable is cast but never read.
                UpdateViewModel.instanceActive.set(false)
                Unit
            }
            4 -> String.format("", p1 as Byte)
            5 -> String.format("", p1 as Byte)
            6 -> String.format("", (p1 as Byte).toInt() and 0xFF)
            // A JSON object with no kind key yields false.
            7 -> (p1 as JSONObject).optString("kind") == "capability"
            8 -> {
                p1 as OnBackPressedCallback
                Unit
            }
            9 -> {
                p1 as Boolean
                Unit
            }
            10 -> String.format("", (p1 as Byte).toInt() and 0xFF)
            11 -> (p1 as CoroutineContext.Element) as? CoroutineDispatcher
            12 -> (p1 as Poster).id
            13 -> {
                p1 as String
                ""
            }
            14 -> "" + (p1 as MatchResult).value + ""
            15 -> (p1 as View).parent as? View
            // True when the string lacks the current session prefix: with session id abc, abc:7
            // gives false and xyz:7 gives true.
            16 -> !(p1 as String).startsWith(SessionTracker.sessionId + ":")
            17 -> {
                p1 as Boolean
                Unit
            }
            18 -> {
                p1 as Poster
                Unit
            }
            19 -> {
                p1 as Slide
                Unit
            }
            20 -> {
                p1 as Slide
                Unit
            }
            21 -> {
                p1 as Actor
                Unit
            }
            22 -> {
                p1 as Boolean
                Unit
            }
            23 -> (p1 as Genre).displayTitle
            24 -> {
                p1 as Boolean
                Unit
            }
            25 -> {
                val key = p1 as String
                // Yields the autoStart values of episode downloads from the given source, or an
                // empty list when none match.
                DownloadService.items.values
                    .filter { it.mediaType == "episode" && it.sourceName == key }
                    .map { it.autoStart }
            }
            26 -> (p1 as DownloadItem).rating
            27 -> (p1 as DownloadItem).year
            28 -> (p1 as DownloadItem).autoStart
            else -> {
                val context = p1 as Context
                val manager = DownloadUtils
                manager.loadDownloads(context)
                // Failed downloads, and finished ones whose file is gone.
                val ids = DownloadService.items.values
                    .filter {
                        // State 3 is dropped outright, while state 2 is dropped only when neither
                        // its local file nor a gallery copy exists.
                        it.state == 3 || (it.state == 2 && !File(it.localPath).exists() &&
                                findFile(context, it) == null)
                    }
                    .map { it.autoStart }
                // The result of removeDownloads is what invoke returns for this kind.
                manager.removeDownloads(context, ids)
            }
        }
    }

    /**
     * prepare is static for Java callers and just clears the ApiClient caches.
     */
    companion object {
        /** Before a retry runs: drops the cached and pending responses so it fetches afresh. */
        @JvmStatic
        fun prepare() = ApiClient.clearCaches()
    }
}

/** A finished download's copy in the gallery, when its export left one there. */
private fun findFile(context: Context, item: DownloadItem): File? =
    File(item.galleryLocalPath).takeIf { item.galleryLocalPath.isNotEmpty() && it.exists() }
