/*
 * Holds one row's type, key, content list and optional download item, compared by value.
 */
package app.download2

import app.download.DownloadItem

data class DownloadsRowSnapshot(
    val type: String,
    val key: String,
    val content: List<*>,
    val model: DownloadItem?
)
