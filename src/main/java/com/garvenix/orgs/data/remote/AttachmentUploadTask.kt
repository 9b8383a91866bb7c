/*
 * Uploads one payload as a named file part to an API path resolved against the current server
 * base, returning the upload result unchanged and sending no extra headers.
 */
package com.garvenix.orgs.data.remote

class AttachmentUploadTask(
    private val relativePath: String,
    private val partName: String,
    private val payload: ByteArray,
    private val fileName: String,
    private val contentType: String,
) {
    suspend fun run(): Any? {
        val url = ServerConfigManager.buildApiUrl(relativePath)
        return ApiClient.uploadFile(
            url = url,
            fieldName = partName,
            fileBytes = payload,
            fileName = fileName,
            contentType = contentType,
            formFields = emptyMap(),
        )
    }
}
