/*
 * Holds the location and type details of one saved media item, including its folder.
 */
package app.download

import android.net.Uri

data class SavedMediaInfo(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val path: String,
    val folder: Uri,
)
