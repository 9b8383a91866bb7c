/*
 * List row that wraps a single download item.
 */
package app.download2

import app.download.DownloadItem

data class Movie(val item: DownloadItem) : Item()
