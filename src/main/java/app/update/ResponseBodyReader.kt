/*
 * Builds a response handler for the update descriptor. It accepts only 200 responses whose content
 * type is JSON, reads the body into memory up to 16384 bytes, and returns whatever the given
 * CallbackDispatcher yields for the text.
 */
package app.update

import app.download.CallbackDispatcher
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Response

internal fun ResponseBodyReader(flowExtractor: CallbackDispatcher): suspend (Response) -> Any? = { res ->
    if (res.code != 200) {
        throw DownloadException("update_unavailable")
    }
    val contentType = res.header("Content-Type")
    val baseType = (contentType ?: "").substringBefore(';').trim().lowercase(Locale.ROOT)
    if (baseType != "application/json") {
        // Parameters after the semicolon are stripped before comparing, so "application/json;
        // charset=utf-8" is accepted.
        throw DownloadException("update_unavailable")
    }

    val body = res.body ?: throw DownloadException("update_unavailable")
    val inputStream = body.byteStream()
    val outputBuffer = ByteArrayOutputStream()
    val dataChunk = ByteArray(4096)

    while (true) {
        // Checking before each read lets a cancelled job stop between chunks.
        coroutineContext.ensureActive()
        val readCount = inputStream.read(dataChunk)
        if (readCount < 0) break
        // Example: with 16000 bytes buffered, a 4096-byte read would exceed 16384 and fail; a body
        // of exactly 16384 bytes is allowed.
        if (outputBuffer.size() + readCount > 16384) {
            throw DownloadException("descriptor_invalid")
        }
        outputBuffer.write(dataChunk, 0, readCount)
    }

    val responseJson = String(outputBuffer.toByteArray(), Charsets.UTF_8)
    flowExtractor.invoke(responseJson)
}
