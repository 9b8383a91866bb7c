/*
 * Validates and builds the JSON exchanged with a native catalogue service. Strict typed readers
 * throw InvalidResponseException on any missing or mistyped field, and the body builder, lease
 * parser, header filter and channel filter all rely on them. A request body combines an allowed
 * operation, a copy of the target and a network context with caller extras. Responses yield a
 * time-bounded playback lease and a size-capped header map. filterChannels keeps the channels that
 * match a category and a normalized text query.
 */
package app.panel

import ads.client.Transport
import app.json.parseJson
import app.json.putArray
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.min

object NativeCatalogueCodec {
    /**
     * Operations that buildRequestBody accepts; any other name is rejected before a body is built.
     */
    val allowedOperations = setOf(
        "capabilities",
        "prepare",
        "submit",
        "upload_start",
        "upload_chunk",
        "upload_finish",
        "playback_lease_refresh",
    )
    /**
     * Lowercase header names that toHeaderMap always rejects, compared after lowercasing.
     */
    val hopByHopHeaders = setOf(
        "host",
        "content-length",
        "transfer-encoding",
        "connection",
        "upgrade",
        "proxy-authorization",
        "proxy-authenticate",
    )

    /**
     * Numbers and booleans are not coerced; only a JSON string passes.
     */
    fun requireString(o: JsonObject, key: String): String =
        o.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: throw InvalidResponseException()

    fun requireBoolean(o: JsonObject, key: String): Boolean {
        val primitive = o.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
        return primitive?.asBoolean ?: throw InvalidResponseException()
    }

    fun requireLong(o: JsonObject, key: String): Long {
        val primitive = o.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
        // Uses the number's JSON text so that forms like 1.5 fail the digits-only check instead of
        // being truncated, and values beyond the Long range fail toLongOrNull.
        val raw = primitive?.toString() ?: throw InvalidResponseException()
        if (!raw.matches(Regex("-?[0-9]+"))) throw InvalidResponseException()
        return raw.toLongOrNull() ?: throw InvalidResponseException()
    }

    fun requireObject(o: JsonObject, key: String): JsonObject =
        o.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: throw InvalidResponseException()

    fun buildRequestBody(
        operation: String,
        target: DevicePlaybackTarget,
        network: String,
        extra: JsonObject,
    ): ByteArray {
        // network must be exactly 32 lowercase hex characters, so any uppercase letter fails.
        if (operation !in allowedOperations || !network.matches(Regex("[a-f0-9]{32}"))) {
            throw InvalidResponseException()
        }
        val body = JsonObject()
        body.addProperty("operation", operation)
        // Deep copies keep the body independent of the target and extras objects.
        body.add("target", target.json.deepCopy())
        body.addProperty("network_context", network)
        for ((key, value) in extra.entrySet()) {
            // Extras may not overwrite operation, target or network_context.
            if (body.has(key)) throw InvalidResponseException()
            body.add(key, value.deepCopy())
        }
        return body.toString().toByteArray().also {
            // The limit applies to the UTF-8 encoded bytes.
            if (it.size > 60_000) throw InvalidResponseException()
        }
    }

    // Accepts an "expires_at" (seconds) that lies in the future but no further than minimumTtl + 5 seconds.
    fun computeLeaseExpiry(root: JsonObject, systemNowMs: Long, minimumTtl: Int): Long {
        if (minimumTtl !in 1..120) throw InvalidResponseException()
        // Example: a minimumTtl of 90 gives 95,000 ms.
        val maximumLifetime = minimumTtl * 1_000L + 5_000L
        val expiresAt = requireLong(root, "expires_at")
        // The second bound keeps now plus lifetime from overflowing, and the last compares in
        // whole seconds, so expiresAt is at most floor((now + lifetime) / 1000).
        if (
            systemNowMs < 0L ||
            systemNowMs > Long.MAX_VALUE - maximumLifetime ||
            expiresAt < 1L ||
            expiresAt > (systemNowMs + maximumLifetime) / 1_000L
        ) {
            throw InvalidResponseException()
        }
        val expiresAtMs = expiresAt * 1_000L
        // Example: with now = 1,000,000 ms and ttl 90, an expiresAt of 1,095 passes at exactly
        // 95,000 ms ahead, while 1,000 fails because it is not in the future.
        if (expiresAtMs <= systemNowMs || expiresAtMs - systemNowMs > maximumLifetime) {
            throw InvalidResponseException()
        }
        return expiresAtMs
    }

    fun parseLease(root: JsonObject, systemNowMs: Long): DevicePlaybackLease {
        val lease = requireObject(root, "playback_lease")
        // Uses the 90-second window, and the check below also demands more than one second
        // remaining.
        val expiresAtMs = computeLeaseExpiry(lease, systemNowMs, 90)
        val refreshAfter = requireLong(lease, "refresh_after_seconds")
        val handle = requireString(lease, "handle")
        if (
            expiresAtMs <= systemNowMs + 1_000L || expiresAtMs - systemNowMs > 90 * 1_000L + 5_000L ||
            refreshAfter !in 1..30 || handle.length !in 1..16_000
        ) throw InvalidResponseException()
        val transport = Transport(handle, 1)
        // The delay in seconds is the smallest of 29, the server hint and the whole seconds left
        // minus one, and it can be 0. Example: a hint of 30 with 10,500 ms left gives min(29, 30,
        // 9) = 9.
        val refreshDelay = min(
            29,
            min(
                refreshAfter.toInt(),
                ((expiresAtMs - systemNowMs) / 1_000L - 1L).toInt(),
            ),
        )
        return DevicePlaybackLease(refreshDelay, 0, expiresAtMs, transport)
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // Unifies alef and final letter variants, strips diacritics and collapses whitespace before matching.
    fun normalizeText(alef: Regex, diacritics: Regex, whitespace: Regex, value: String): String {
        // Trimming comes first, so leading and trailing whitespace is dropped rather than
        // collapsed.
        var text = alef.replace(value.trim(), "\u0627")
        text = text.replace('\u0629', '\u0647').replace('\u0649', '\u064a')
        text = diacritics.replace(text, "")
        text = whitespace.replace(text, " ")
        // lowercase() uses the root locale.
        return text.lowercase()
    }

    fun toHeaderMap(o: JsonObject, response: Boolean): LinkedHashMap<String, String> {
        // More than 16 entries are rejected before any entry is examined.
        if (o.size() > 16) throw InvalidResponseException()
        val headers = LinkedHashMap<String, String>()
        var totalBytes = 0
        for ((rawName, rawValue) in o.entrySet()) {
            // Lowercasing comes before validation, so names that differ only in case are caught as
            // duplicates.
            val name = rawName.lowercase(Locale.US)
            val value = rawValue.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                ?: throw InvalidResponseException()
            // Response headers get tighter limits: 512 instead of 4,096 bytes per value and 2,048
            // instead of 8,192 in total, and they may not carry set-cookie, cookie, authorization
            // or location. In both directions, x-kc- and x-sd- prefixes and control characters in
            // values are refused.
            if (
                !name.matches(Regex("[!#\$%&'*+.^_`|~0-9a-z-]+")) ||
                name in hopByHopHeaders || name.startsWith("x-kc-") || name.startsWith("x-sd-") ||
                name in headers || response && name in setOf("set-cookie", "authorization", "cookie", "location") ||
                value.isEmpty() || value.toByteArray().size > (if (response) 512 else 4_096) ||
                value.any { it.code < 0x20 || it.code == 0x7f }
            ) throw InvalidResponseException()
            // The total counts name characters plus value bytes; for example, accept with
            // text/html adds 6 + 9 = 15.
            totalBytes += name.length + value.toByteArray().size
            if (totalBytes > if (response) 2_048 else 8_192) throw InvalidResponseException()
            headers[name] = value
        }
        return headers
    }

    fun filterChannels(body: String, category: String, query: String): String {
        val result = JsonObject()
        result.addProperty("mode", "tv")
        result.addProperty("category", category)
        result.addProperty("query", query)
        result.putArray("channels")
        val alef = Regex("[\u0623\u0625\u0622\u0671]")
        val diacritics = Regex("[\\u064B-\\u065F\\u0670]")
        val whitespace = Regex("[\\s\\u0085\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000]+")
        // The size cap is checked on UTF-8 bytes before parsing.
        if (body.toByteArray().size > 4 * 1024 * 1024) throw InvalidResponseException()
        val source = (parseJson(body) as? JsonObject)?.asJsonObject ?: throw InvalidResponseException()
        val channels = (source.get("channels") as? JsonArray)?.asJsonArray ?: throw InvalidResponseException()
        val normalizedQuery = normalizeText(alef, diacritics, whitespace, query)
        val filtered = JsonArray()
        for (item in channels) {
            val channel = (item as? JsonObject)?.asJsonObject ?: throw InvalidResponseException()
            // A blank category or "all" keeps every category; otherwise a channel without a string
            // category throws instead of being skipped. The name is read only when the query is
            // non-empty.
            if (
                (category.isBlank() || category == "all" || requireString(channel, "category") == category) &&
                (normalizedQuery.isEmpty() || normalizeText(alef, diacritics, whitespace, requireString(channel, "name"))
                    .contains(normalizedQuery, ignoreCase = false))
            ) filtered.add(channel)
        }
        // Replaces the channels array on the parsed source, so other top-level fields pass through
        // unchanged.
        source.add("channels", filtered)
        return source.toString()
    }
}
