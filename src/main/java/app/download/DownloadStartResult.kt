package app.download

/** Outcome of starting a download. */
data class DownloadStartResult(
    val started: Boolean,
    val itemId: Int,
    val error: String,
)
