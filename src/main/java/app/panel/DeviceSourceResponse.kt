/*
 * An answer of a device transport request, read into memory: the status code, the response
 * headers the request named (lowercase names, see SourceHeaders) and the body.
 */
package app.panel

class DeviceSourceResponse(
    val code: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
