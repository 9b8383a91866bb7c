/*
 * A single function object with two behaviours chosen by kind. A nonzero kind takes a Context and,
 * while holding the owner's lock, removes the owner's download when that download is still the
 * registered item and may start; it returns the Boolean result of the removal, or false. Kind 0
 * copies a State snapshot into the owner's fields.
 * The nonzero kind, built only by ActionThunk kind 8 of another downloads screen and calling a ChannelCopier.canStart that exists nowhere, is not kept.
 */
package app.download

import android.content.Context
import com.garvenix.orgs.data.download.DownloadService

class DownloadStateUpdater(
    val owner: DownloadItem,
    val kind: Int,
) : (Any?) -> Any? {

    override operator fun invoke(arg1: Any?): Any? {
        return run {
            val state = arg1 as State
            owner.identity = state.identity
            owner.location = state.location
            owner.validator = state.validator
            owner.totalBytes = state.total
            owner.downloadedBytes = state.done
            // A restarted state sets contentType to a marker string; otherwise contentType keeps
            // its previous value.
            if (state.restarted) {
                owner.contentType = "download_source_changed_restart"
            }
            Unit
        }
    }
}
