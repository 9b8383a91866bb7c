/*
 * The label the settings sheet shows for a custom download folder: the last segment of the
 * folder's tree document id, e.g. "primary:Movies/Series" gives "Series" and "primary:Movies"
 * gives "Movies". A stored value that is no document tree, or whose id has no name, shows as it is.
 */
package app.settings

import android.net.Uri
import android.provider.DocumentsContract
import app.download.ChannelCopier

fun ChannelCopier.destinationLabel(tree: String): String =
    runCatching {
        val uri = Uri.parse(tree)
        validateTree(uri)
        DocumentsContract.getTreeDocumentId(uri).substringAfterLast(':').trimEnd('/').substringAfterLast('/')
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: tree
