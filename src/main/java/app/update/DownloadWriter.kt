/*
 * Builds the handler that writes the APK body to disk. It first checks the response against the
 * expected artifact size and the local resume offset. A 200 response rewrites the file from zero,
 * while a 206 response must continue exactly at the local file's end and is appended. Each chunk
 * updates the progress callback with the cumulative byte count, and the file is flushed and synced
 * even when the handler fails.
 */
package app.update

import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Response

internal fun DownloadWriter(
    existing: Long,
    catalog: UpdateArtifact,
    destination: File,
    progress: DownloadProgress
): suspend (Response) -> Unit = { res ->
    val encoding = res.header("Content-Encoding")
    if (encoding != null &&
        !encoding.isBlank() &&
        !encoding.equals("identity", ignoreCase = true)
    ) {
        // Any encoding other than absent, blank or identity is rejected, since the written bytes
        // must equal the artifact size.
        throw DownloadException("download_response_invalid")
    }

    val body = res.body ?: throw DownloadException("download_response_invalid")
    val contentRange = res.header("Content-Range")

    val contentLength = body.contentLength()

    // Artifacts must be non-empty and at most 512 MiB
    if (catalog.bytes !in 1L..536870912L) {
        throw DownloadException("download_response_invalid")
    }

    if (existing !in 0L..catalog.bytes) {
        throw DownloadException("download_response_invalid")
    }

    val targetResume = when (res.code) {
        // A 200 is a full body, so writing restarts at zero; a length of -1 means unknown and
        // skips the size check.
        200 -> {
            if (contentLength >= 0L && contentLength != catalog.bytes) {
                throw DownloadException("download_response_invalid")
            }
            0L
        }
        206 -> {
            // Example: existing = 400 and catalog.bytes = 1000 require "bytes 400-999/1000" and,
            // when a length is given, 600 bytes.
            val range = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matchEntire(contentRange ?: "")

            // A partial response is rejected when there are no local bytes to continue.
            if (existing == 0L || range == null) {
                throw DownloadException("download_response_invalid")
            }

            val rangeStart = range.groupValues[1].toLongOrNull()
            val rangeEnd = range.groupValues[2].toLongOrNull()
            val rangeTotal = range.groupValues[3].toLongOrNull()

            // A partial response must continue exactly where the local file ends
            if (rangeStart != existing ||
                rangeEnd != catalog.bytes - 1L ||
                rangeTotal != catalog.bytes ||
                (contentLength >= 0L && contentLength != catalog.bytes - existing)
            ) {
                throw DownloadException("download_response_invalid")
            }
            existing
        }
        else -> throw DownloadException("download_response_invalid")
    }

    val context = coroutineContext
    val input = body.byteStream()
    var written = targetResume
    if (written < 0L || written > catalog.bytes || (written > 0L && destination.length() != written)) {
        // When resuming, the file length must equal the offset; otherwise appended bytes would
        // land at the wrong position. The file is opened in append mode only when resuming.
        throw DownloadException("download_response_invalid")
    }
    FileOutputStream(destination, written > 0L).use { output ->
        try {
            val buffer = ByteArray(65536)
            while (true) {
                context.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                if (read != 0) {
                    context.ensureActive()
                    written += read.toLong()
                    // Overflow is checked before writing, so the file never grows past
                    // catalog.bytes.
                    if (written > catalog.bytes) {
                        throw DownloadException("download_response_invalid")
                    }
                    output.write(buffer, 0, read)
                    progress.invoke(written)
                }
            }
            context.ensureActive()
            // A body that ends early fails here, after the bytes already written have been kept
            // for a later Range resume.
            if (written != catalog.bytes) {
                throw DownloadException("download_incomplete")
            }
        } finally {
            // Runs on failure too, so partial bytes reach disk and the next run resumes from their
            // length.
            output.flush()
            output.fd.sync()
        }
    }
}
