/*
 * Holds a discovered renderer's name, SOAP control URL and AVTransport service type.
 */
package app.cast

data class DlnaRenderer(val name: String, val controlUrl: String, val service: String)
