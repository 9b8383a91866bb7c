/*
 * Uploads JPEG bytes to an API path resolved against the current server base, always as part
 * "attachment" named screenshot.jpg, with caller-supplied headers.
 */
package com.garvenix.orgs.data.remote

class ScreenshotUploadTask(
    private val relativePath: String,
    private val imageBytes: ByteArray,
    private val headers: Map<String, String>,
) {
    suspend fun run(): Any? {
        val url = ServerConfigManager.buildApiUrl(relativePath)
        return ApiClient.uploadFile(
            url = url,
            fieldName = "attachment",
            fileBytes = imageBytes,
            fileName = "screenshot.jpg",
            contentType = "image/jpeg",
            formFields = emptyMap(),
            headers = headers,
        )
    }
}
