package app.download

/** Outcome of starting a download. */
data class DownloadStartResult(
    val error: String,
    val itemId: Int,
    val started: Boolean,
)
