/*
 * Carries the settings for one device transport request as read-only properties: target URL,
 * headers, optional body and content type, retry count, both timeouts, priority, and the cache and
 * secure flags.
 */
package app.panel

import ads.client.Transport

/**
 * Description of one device transport request. [toString] hides its contents.
 */
class TransportDescriptor(
    val transport: Transport?,
    val id: Long,
    val tag: String?,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val contentType: String?,
    val extra: Set<String>?,
    val retries: Int,
    val connectTimeout: Long,
    val readTimeout: Long,
    val priority: Int,
    val allowCache: Boolean,
    val secure: Boolean,
) {
    override fun toString(): String = "DeviceTransportDescriptor([redacted])"
}
