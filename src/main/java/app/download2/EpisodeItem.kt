/*
 * Wraps one DownloadItem as an Item subtype whose text form is Episode(item=...).
 */
package app.download2

import app.download.DownloadItem

data class EpisodeItem(val item: DownloadItem) : Item() {
    override fun toString(): String = "Episode(item=$item)"
}
