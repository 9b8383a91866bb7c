package app.download2

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// Reads the display name and MIME type of the uri; null if anything fails.
internal class UriInfoLoader(
    private val host: DownloadsFragment,
    private val context: Context,
    private val uri: Uri
) : suspend (CoroutineScope) -> Pair<String, String>? {

    override suspend fun invoke(scope: CoroutineScope): Pair<String, String>? {
        return try {
            // A null cursor or an empty result leaves the raw name null, and the null name then
            // takes the fallback below.
            val filenameRaw = context.contentResolver.query(
                uri, arrayOf("_display_name"), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }

            val filename = if (filenameRaw.isNullOrBlank()) {
                host.getString(2131886517)
            } else {
                filenameRaw
            }

            val type = context.contentResolver.getType(uri) ?: ""
            val mimeType = if (type.isBlank()) "video/*" else type

            Pair(filename, mimeType)
        } catch (err: Throwable) {
            null
        }
    }
}
