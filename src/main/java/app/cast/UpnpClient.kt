/*
 * Turns UPnP device description XML into DlnaRenderer values and sends AVTransport SOAP actions to
 * them over HTTP. Every URL goes through checkLanUrl, and every XML payload goes through parseXml,
 * which screens the raw bytes before a namespace-aware DOM parse. invokeAction builds an envelope,
 * posts it, reads a reply of at most 256 KiB through readResponse, and returns position and state
 * fields. parseDuration can turn those fields into milliseconds.
 */
package app.cast

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

object UpnpClient {
    fun parseRenderer(location: String, bytes: ByteArray): DlnaRenderer? {
        // Only the first device element in document order is used, and its deviceType must contain
        // ":MediaRenderer:". Failed checks throw IllegalArgumentException rather than returning
        // null.
        require(bytes.size <= 256 * 1024); val locationUrl = location.checkLanUrl(null); val doc = parseXml(bytes); val device = doc.getElementsByTagNameNS("*", "device").item(0) as? Element ?: return null; if (!device.getChildText("deviceType").contains(":MediaRenderer:")) return null
        // Services of embedded devices are also found, because the lookup matches all descendants,
        // and the first AVTransport:1 or :2 service wins.
        val serviceNodes = device.getElementsByTagNameNS("*", "service"); for (i in 0 until serviceNodes.length) { val service = serviceNodes.item(i) as? Element ?: continue; val type = service.getChildText("serviceType"); if (!type.matches(Regex("urn:schemas-upnp-org:service:AVTransport:[12]"))) continue
            // A non-blank URLBase replaces the location as the base, but both it and the resolved
            // control URL must stay on the location's host.
            val base = doc.documentElement.getChildText("URLBase").takeIf(String::isNotBlank)?.checkLanUrl(locationUrl.host) ?: locationUrl; val control = URL(base, service.getChildText("controlURL")); control.toString().checkLanUrl(locationUrl.host)
            return DlnaRenderer(device.getChildText("friendlyName").take(100).ifBlank { "" }, control.toString(), type)
        }
        // Reached when no service matches, including when the device lists none.
        return null
    }

    fun parseXml(bytes: ByteArray): Document {
        // Rejects NUL bytes, DTDs/entities and non-UTF-8/ASCII encodings before parsing.
        require(bytes.none { it == 0.toByte() }); val text = String(bytes, Charsets.UTF_8)
        // The lookahead allows only utf-8 or us-ascii, in any case: encoding="UTF-8" passes,
        // encoding="ISO-8859-1" throws.
        require(!Regex("<!\\s*(?:DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(text)); require(!Regex("encoding\\s*=\\s*['\"](?!utf-8['\"]|us-ascii['\"])[^'\"]+", RegexOption.IGNORE_CASE).containsMatchIn(text))
        val factory = DocumentBuilderFactory.newInstance(); factory.isNamespaceAware = true
        // Each feature is applied inside runCatching, so a parser that lacks it is skipped, not
        // fatal; the regex screens above apply either way.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        factory.isExpandEntityReferences = false
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }

    fun readResponse(connection: HttpURLConnection): ByteArray = connection.inputStream.use { input ->
        val output = java.io.ByteArrayOutputStream(); val buffer = ByteArray(4096)
        // The limit is checked before writing, so the buffer never exceeds 256 KiB. Interruption
        // is noticed only between reads; a blocked read ends on the caller's read timeout.
        while (!Thread.currentThread().isInterrupted) { val count = input.read(buffer); if (count < 0) return@use output.toByteArray(); if (output.size() + count > 256 * 1024) throw java.io.IOException("cast_response_too_large"); output.write(buffer, 0, count) }
        throw java.io.IOException("cast_cancelled")
    }

    /**
     * Sends only the fixed InstanceID argument.
     */
    fun sendCommand(renderer: DlnaRenderer, action: String): Map<String, String> = invokeAction(renderer, action, emptyMap())

    fun invokeAction(renderer: DlnaRenderer, action: String, values: Map<String, String>): Map<String, String> {
        // These allow-lists are what keep action, service and element names safe to splice
        // unescaped into the envelope below.
        require(action in listOf("SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetPositionInfo", "GetTransportInfo")); require(renderer.service.matches(Regex("urn:schemas-upnp-org:service:AVTransport:[12]"))); require(values.keys.all { it in listOf("CurrentURI", "CurrentURIMetaData", "Speed", "Unit", "Target") })
        // Only argument values are escaped, and arguments appear in the map's iteration order.
        val body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"${renderer.service}\"><InstanceID>0</InstanceID>${values.entries.joinToString("") { (name, value) -> "<$name>${value.escapeXml()}</$name>" }}</u:$action></s:Body></s:Envelope>"
        // The control URL is rechecked at call time, and disabling redirects keeps the request on
        // that checked host.
        val connection = renderer.controlUrl.checkLanUrl(null).openConnection() as HttpURLConnection; connection.connectTimeout = 1500; connection.readTimeout = 2500; connection.instanceFollowRedirects = false; connection.requestMethod = "POST"; connection.doOutput = true; connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\""); connection.setRequestProperty("SOAPAction", "\"${renderer.service}#$action\"")
        // The returned map always has all three keys, with "" for any the reply omits. A non-2xx
        // status or any Fault element raises cast_receiver_rejected.
        try { connection.outputStream.use { it.write(body.toByteArray()) }; if (connection.responseCode !in 200..299) throw java.io.IOException("cast_receiver_rejected"); val responseText = parseXml(readResponse(connection)); if (responseText.getElementsByTagNameNS("*", "Fault").length > 0) throw java.io.IOException("cast_receiver_rejected"); return listOf("RelTime", "TrackDuration", "CurrentTransportState").associateWith { responseText.documentElement.getChildText(it) } } finally { connection.disconnect() }
    }

    // Accepts only plain http URLs on private IPv4 addresses (or the host SsdpDiscovery's setting
    // names), optionally pinned to one host.
    fun String.checkLanUrl(expectedHost: String?): URL { val url = URI(this); val host = url.host.orEmpty(); val octets = host.split('.').mapNotNull { it.toIntOrNull() }; val lanHost = octets.size == 4 && octets.all { it in 0..255 } && (octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] in 16..31) || (octets[0] == 169 && octets[1] == 254)); require(url.scheme == "http" && host.isNotEmpty() && Regex("[0-9.]+").matches(host) && (lanHost || host == SsdpDiscovery.targetHost()) && url.userInfo == null && url.fragment == null && (expectedHost == null || url.host == expectedHost) && (url.port == -1 || url.port in 1..65535)); return url.toURL() }
    /**
     * Matches the first descendant at any depth in any namespace, not just direct children, and
     * gives "" when none exists.
     */
    fun Element.getChildText(name: String): String = this.getElementsByTagNameNS("*", name).item(0)?.textContent?.trim() ?: ""
    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice.
     */
    fun String.escapeXml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
    /**
     * Fractions are dropped: "1:02:03.500" gives (3600+120+3)*1000 = 3723000. Anything without
     * exactly three colon-separated parts, or with a field out of range, gives null.
     */
    fun parseDuration(value: String): Long? { val parts = value.split(':'); if (parts.size != 3) return null; val hours = parts[0].toLongOrNull()?.takeIf { it in 0..<1000 } ?: return null; val minutes = parts[1].toLongOrNull()?.takeIf { it in 0..<60 } ?: return null; val seconds = parts[2].substringBefore('.').toLongOrNull()?.takeIf { it in 0..<60 } ?: return null; return (hours * 3600 + minutes * 60 + seconds) * 1000 }
}
