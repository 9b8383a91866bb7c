/*
 * Intercepts device media traffic in one of two modes, chosen by the constructor flag. Mode 0
 * inspects responses: it rejects bodies that look like HTML or JSON error pages rather than
 * playlist or media data, and wraps large GET bodies that can be resumed in ResumableBodySource.
 * Any other value inspects requests. When the client is configured, it checks the URL, the
 * resolved address, the hop count, the scheme and the relay hosts, then strips internal and
 * cross-origin headers and may set Referer. Both modes read shared state from RuleHttpClient, and
 * the request mode sets client.httpsSeen, which every later request depends on.
 */
package app.playback

import app.net.HeaderSanitizer
import app.panel.InvalidResponseException
import app.panel.NetworkPolicyRejectedException
import app.panel.UriValidator
import com.garvenix.orgs.data.remote.ServerConfigManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer
import java.io.IOException
import java.util.Locale

class MediaInterceptor(
    private val client: RuleHttpClient,
    private val `interface`: Int,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return when (`interface`) {
            0 -> {
                val response = chain.proceed(chain.request())

                // Unconfigured clients and unsuccessful responses pass through unchanged.
                if (!client.configured || !response.isSuccessful) return response

                // The .php test is applied only once client.canceled is set, and the suffix match
                // ignores case.
                val isPhp = client.canceled && response.request.url.encodedPath.endsWith(".php", true)

                val header = response.header("Content-Type").orEmpty()

                val peekBody = response.peekBody(512L)

                val contentLength = peekBody.contentLength()
                if (contentLength > Integer.MAX_VALUE) throw IOException("Cannot buffer entire body for content length: $contentLength")

                val source = peekBody.source()

                val array = source.use { it.readByteArray() }
                val size = array.size
                // A known length that differs from the bytes read fails the call. A length of -1
                // means unknown and skips this check.
                if (contentLength != -1L && contentLength != size.toLong()) throw IOException("Content-Length ($contentLength) and stream length ($size) disagree")
                val prefix = array.copyOf(array.size.coerceAtMost(512))
                // A leading byte order mark and the surrounding whitespace are dropped so that the
                // text tests see the first real characters.
                val text = String(prefix, Charsets.UTF_8).removePrefix("\ufeff").trim()

                // A body that starts as an HTML document is rejected whatever its Content-Type
                // says.
                var isErrorPage = text.startsWith("<!doctype html", true) || text.startsWith("<html", true)
                if (!isErrorPage) {
                    val set = setOf("text/html", "application/xhtml+xml", "application/json")
                    val mimeType = header.substringBefore(';').trim().lowercase(Locale.US)
                    // A .php endpoint with control bytes in its body is treated as binary media.
                    val isBinaryPhp = isPhp && prefix.size >= 32 && prefix.any { it in 0..8 || it in 14..31 }
                    // Only HTML, XHTML or JSON content types go through the signature checks, and
                    // any other type is accepted here. For example, "application/json;
                    // charset=utf-8" reduces to "application/json".
                    if (mimeType in set && !isBinaryPhp) {
                        // The playlist header must stand alone on its first line, so "#EXTM3UX"
                        // does not match.
                        val isM3u = text == "#EXTM3U" || text.startsWith("#EXTM3U\n") || text.startsWith("#EXTM3U\r\n")

                        // MPEG-TS: sync byte 0x47 every 188 bytes
                        val isTs = prefix.size > 376 && prefix[0].toInt() == 71 && prefix[188].toInt() == 71 && prefix[376].toInt() == 71

                        // An ISO base media box starts with a 4-byte big-endian size followed by a
                        // four-letter type.
                        val boxType = if (prefix.size >= 8) String(prefix.copyOfRange(4, 8), Charsets.US_ASCII) else ""
                        var boxSize = 0L
                        if (prefix.size >= 8) {
                            for (index in 0..3) {
                                // Masking with 0xFF stops negative signed bytes from spreading
                                // sign bits. For example, bytes 00 00 00 20 give a boxSize of 32.
                                boxSize = boxSize shl 8 or (prefix[index].toLong() and 0xFF)
                            }
                        }
                        // A size under 8 could not even hold the box header, so such a box is not
                        // accepted.
                        val isFmp4 = boxSize >= 8 && setOf("ftyp", "styp", "moof", "moov", "mdat").contains(boxType)

                        // ADTS header: 12-bit sync word and a valid sampling frequency index
                        var isAdts = false
                        if (prefix.size >= 7) {
                            // Mask 0xF6 keeps the low sync bits and the layer bits, which must be
                            // zero. A frequency index of 15 is refused.
                            isAdts = (prefix[0].toInt() and 0xFF) == 0xFF && (prefix[1].toInt() and 0xF6) == 0xF0 && ((prefix[2].toInt() shr 2) and 0x0F) != 0x0F
                        }

                        // A text-typed body is accepted only when it matches one of these media
                        // formats.
                        isErrorPage = !isM3u && !isTs && !isFmp4 && !isAdts
                    }
                }
                if (isErrorPage) {
                    // The response is closed before throwing, since the caller never receives it.
                    response.close()
                    throw IOException("Device media response is an error page")
                }

                // Large, cacheable GET bodies get wrapped so that the download can be resumed by range.
                val request = chain.request()
                // Wrapping needs a RangeTag whose URL equals this request's URL. Otherwise the
                // response is returned as it is.
                val rangeTag = request.tag(RangeTag::class.java) ?: return response
                if (rangeTag.url != request.url) return response
                val body = response.body
                val etag = response.header("ETag", "") ?: ""
                // The body must be over 8 MiB, must carry a quoted ETag with no whitespace, and
                // must come without credentials. A missing Content-Encoding counts as identity.
                if (body != null && request.method == "GET" && response.request.url == request.url
                    && request.header("Authorization") == null && request.header("Cookie") == null
                    && response.header("Content-Encoding", "identity").equals("identity", true)
                    && etag.matches(Regex("\"[^\"\\s]+\"")) && body.contentLength() > 8388608L
                ) {
                    var total = body.contentLength()
                    // start is the byte offset at which this body begins. A malformed number
                    // returns the unwrapped response.
                    val start = try {
                        val range = request.header("Range")
                        val rangeStart = if (range != null) {
                            val matcher = ResumableBodySource.RANGE_PATTERN.matcher(range)
                            if (!matcher.matches()) return response
                            matcher.group(1).toLong()
                        } else {
                            0L
                        }
                        val code = response.code
                        // For 206, Content-Range must start at the requested offset and end at
                        // total minus 1, and the body must be exactly total minus start bytes. For
                        // example, start 1000 with total 5000 needs a 4000-byte body.
                        if (code == 206) {
                            val matcher = ResumableBodySource.CONTENT_RANGE_PATTERN.matcher(response.header("Content-Range", ""))
                            if (!matcher.matches()) return response
                            total = matcher.group(3).toLong()
                            if (matcher.group(1).toLong() != rangeStart || matcher.group(2).toLong() != total - 1L
                                || total <= rangeStart || total - rangeStart != body.contentLength()
                            ) return response
                        } else {
                            // A 200 is wrapped only when the request asked for no range and the
                            // server advertises byte ranges.
                            if (code != 200 || rangeStart != 0L) return response
                            if (!response.header("Accept-Ranges", "").equals("bytes", true)) return response
                        }
                        rangeStart
                    } catch (e: NumberFormatException) {
                        return response
                    }
                    val resumable = ResumableBodySource(client, request, body, etag, start, total)
                    // The replacement body keeps the original content type and length.
                    return response.newBuilder()
                        .body(resumable.buffer().asResponseBody(body.contentType(), body.contentLength()))
                        .build()
                }

                response
            }
            else -> {

                val request = chain.request()

                val baseUrl = client.baseUrl
                if (client.configured) {
                    // The URL is checked against the client's allowed https and http ports before
                    // anything else.
                    UriValidator.validateUrl(request.url.toString(), client.httpsPorts, client.httpPorts)

                    UriValidator.sharedPool.remember(request.url.host)
                    // The connection's resolved address must be public. A request with no known
                    // route is refused as well.
                    val address = chain.connection()?.route()?.socketAddress?.address ?: throw NetworkPolicyRejectedException()
                    if (!UriValidator.isPublicAddress(address)) throw NetworkPolicyRejectedException()
                    // Every configured request must carry a Counter tag, or it fails with an
                    // IOException.
                    val counter = request.tag(Counter::class.java) ?: throw IOException("Missing device media generation")
                    // Limit the hop count and forbid falling back to plain http once https was used.
                    if (counter.count++ > 3 || client.httpsSeen && !request.url.isHttps) throw NetworkPolicyRejectedException()
                    // The post-increment compare lets counts 0 to 3 through and refuses the fifth
                    // pass. Once any https request passes, httpsSeen stays set, so every later
                    // plain http request through this client is refused.
                    if (request.url.isHttps) client.httpsSeen = true
                    // A request to the host of the primary or backup API address is refused.
                    // Entries that are null or cannot be parsed are skipped.
                    val relayHosts = listOf(
                        ServerConfigManager.apiConfig.hosts.primary,
                        ServerConfigManager.apiConfig.hosts.backup,
                    ).mapNotNull { it?.toHttpUrlOrNull()?.host }
                    if (relayHosts.contains(request.url.host)) {
                        throw IOException("A device stream cannot use the control relay")
                    }
                }

                val builder = request.newBuilder()
                if (client.configured) {

                    // Configured clients drop headers with these prefixes, matched without regard
                    // to case, from every request.
                    val internalHeaders = request.headers.names().filter { name ->
                        name.startsWith("X-SD-", true) || name.startsWith("X-KC-", true)
                    }

                    internalHeaders.forEach(builder::removeHeader)
                }

                // When the scheme, host or port differs from baseUrl, configured clients keep only
                // a fixed set of generic headers. Unconfigured clients lose Cookie, Referer and
                // Origin, and both lose Authorization. With no baseUrl, nothing is stripped here.
                if (baseUrl != null && (request.url.scheme != baseUrl.scheme || request.url.host != baseUrl.host || request.url.port != baseUrl.port)) {

                    if (client.configured) {

                        val extraHeaders = request.headers.names().filter { name ->
                            name.lowercase(Locale.US) !in setOf("user-agent", "accept", "accept-encoding",
                                "accept-language", "cache-control", "pragma", "range", "host", "connection")
                        }

                        extraHeaders.forEach(builder::removeHeader)
                    } else {
                        builder.removeHeader("Cookie")
                        builder.removeHeader("Referer")
                        builder.removeHeader("Origin")
                    }
                    builder.removeHeader("Authorization")
                }
                if (client.configured) {

                    var headers = builder.build().headers

                    val value = client.proxyAddress

                    val sameOrigin = baseUrl != null && request.url.scheme == baseUrl.scheme && request.url.host == baseUrl.host && request.url.port == baseUrl.port
                    // Referer is replaced by proxyAddress only for same-origin requests, and only
                    // if sanitizing leaves that value unchanged; otherwise
                    // InvalidResponseException is thrown.
                    if (value != null && sameOrigin) {

                        if (HeaderSanitizer.sanitize(mapOf("referer" to value)).referer != value) throw InvalidResponseException()

                        val newBuilder = headers.newBuilder()
                        newBuilder.removeAll("Referer")
                        newBuilder.add("Referer", value)
                        headers = newBuilder.build()
                    }
                    builder.headers(headers)
                }
                // The rebuilt request, with all header changes applied, continues down the chain.
                chain.proceed(builder.build())
            }
        }
    }
}
