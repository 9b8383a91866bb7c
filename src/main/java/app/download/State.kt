/*
 * Mutable snapshot whose fields DownloadStateUpdater copies one by one into a DownloadItem.
 */
package app.download

data class State(
    var identity: String,
    var location: String,
    var validator: String,
    var total: Long,
    var done: Long,
    var restarted: Boolean,
)
