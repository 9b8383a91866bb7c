/*
 * Loads the uri's name and type with UriInfoLoader on the IO dispatcher, then returns to the
 * calling context to act on the result.
 */
package app.download2

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResolveAndShowUri(
    private val host: DownloadsFragment,
    private val context: Context,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val loader = UriInfoLoader(host, context, uri)
        val res = withContext(Dispatchers.IO, loader)
        applyResult(res)
    }

    private fun applyResult(meta: Pair<String, String>?) {
        // The chooser opens only while the host still has a binding and its further check passes;
        // a null result from any loader failure skips it silently.
        if (host.binding != null && host.isAdded && meta != null) {
            DownloadDialogs.openMediaChooser(
                host.requireContext(),
                uri,
                meta.first,
                meta.second
            )
        }
    }
}
