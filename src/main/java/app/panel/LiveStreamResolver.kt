package app.panel

import ads.client.Transport as RequestTag
import app.security.NetworkSecurityPreconditions
import app.time.Clock
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.garvenix.orgs.data.model.LiveProviderPriority
import com.google.gson.JsonParser
import okio.ByteString.Companion.decodeBase64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object LiveStreamResolver {
    private val ITEM_ID_PATTERN = Regex("[1-9][0-9]{0,17}")
    private val IDENTITY_PATTERN = Regex("[a-f0-9]{64}")
    private val DAY_PATTERN = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
    private val SOURCE_PREFIX_PATTERN = Regex("^[0-9]{1,10}<F>")

    /** Decodes the base64 text in [encoded] and decrypts it with AES/CBC. */
    fun decrypt(encoded: String, key: ByteArray, iv: ByteArray): ByteArray {
        val data = encoded.trim().decodeBase64()?.toByteArray() ?: throw InvalidResponseException()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /** Sends a GET request, or a form POST when [body] is not empty, and returns the 2xx response body. */
    suspend fun fetchPublicSource(
        deadlineMillis: Long,
        clock: () -> Long,
        transport: Transport,
        endpoint: String,
        headers: Map<String, String>,
        body: String = "",
        ceiling: Int = 8 * 1024 * 1024,
    ): ByteArray {
        val contentType = if (body.isEmpty()) "" else "application/x-www-form-urlencoded"
        val tag = RequestTag("", 1)
        val method = if (body.isEmpty()) "GET" else "POST"
        val bytes = body.toByteArray(Charsets.US_ASCII)
        val timeoutMillis = minOf(12_000L, deadlineMillis - clock())
        val request = TransportDescriptor(
            tag, deadlineMillis, method, endpoint, headers, bytes, contentType,
            emptySet(), ceiling, 3_000L, timeoutMillis, 0, false, true,
        )
        val response = transport.execute(request)
        if (response.status !in 200 until 204) {
            throw PublicSourceUnavailableException(response.status, 2, false)
        }
        return response.body
    }

    suspend fun resolve(
        target: DevicePlaybackTarget,
        value: JsonObject,
        transport: Transport,
        clock: Clock,
        deadlineMillis: Long,
    ): PlaybackCandidate {
        val provider = target.resolveProvider()
        if (provider !in LiveProviderPriority.EXTRA_PROVIDERS ||
            value.field("provider") != provider ||
            value.field("kind") != target.kind ||
            value.field("schema") != "1"
        ) {
            throw InvalidResponseException()
        }
        val itemId = value.field("item_id").takeIf { ITEM_ID_PATTERN.matches(it) }
            ?: throw InvalidResponseException()
        val identity = value.field("identity").takeIf { IDENTITY_PATTERN.matches(it) }
            ?: throw InvalidResponseException()
        val quality = value.field("quality")
        if (quality.length > 120 || quality.any { it.isISOControl() }) throw InvalidResponseException()
        val resolveDeadline = minOf(clock() + 22_000L, deadlineMillis)
        var source: String
        val headers = JsonObject()
        var fileExtension: ByteArray? = null

        if (provider == "ostora.live.v1") {
            val catalogKey = value.base64Field("catalog_key", 32)
            val catalogIv = value.base64Field("catalog_iv", 16)
            val fileExtensionKey = value.base64Field("hls_seed", 32)
            fileExtension = fileExtensionKey
            val groupId = value.field("group_id").takeIf { ITEM_ID_PATTERN.matches(it) }
                ?: throw InvalidResponseException()
            val page = value.field("page").toIntOrNull()?.takeIf { it in 1..100 }
                ?: throw InvalidResponseException()
            val dnsRecord = firstSuccessful(
                listOf("https://dns.google/resolve", "https://cloudflare-dns.com/dns-query")
            ) { endpoint ->
                NativeCatalogCipher.fetchDnsJson(
                    transport = transport,
                    clock = clock,
                    endpoint = endpoint,
                    key = catalogKey,
                    iv = catalogIv,
                    deadlineMillis = resolveDeadline,
                )
            }
            val hosts = buildSet {
                for (i in 0 until 10) dnsRecord.field("x$i").decodeBase64()?.utf8()?.let(::add)
            }
                .filter { it.length in 4..253 && it.matches(Regex("(?:[A-Za-z0-9-]{1,63}\\.)+[A-Za-z]{2,20}")) }
            val userAgent = dnsRecord.field("ua").decodeBase64()?.utf8()
                ?.takeIf { it.isNotBlank() && it.length <= 512 && it.all { ch -> ch.code in 0x20..0x7e } }
                ?: throw InvalidResponseException()
            val requestId = UUID.randomUUID().toString().replace("-", "").take(16)
            val payload = firstSuccessful(hosts) { host ->
                NativeCatalogCipher.post(
                    transport = transport,
                    clock = clock,
                    endpoint = "https://$host/api/v1/public/$requestId",
                    staticHeaders = mapOf("user-agent" to userAgent),
                    key = catalogKey,
                    iv = catalogIv,
                    envelope = JsonObject().apply { addProperty("group_id", groupId); addProperty("page", page) },
                    deadlineMillis = resolveDeadline,
                )
            }
            val item = (payload.getAsJsonArray("items") ?: emptyList<JsonElement>())
                .asSequence()
                .mapNotNull { if (it is JsonObject) it else null }
                .filter { it.field("id") == itemId }
                .singleOrNull()
                ?: throw PublicSourceUnavailableException(0, 3, false)
            if (item.field("type") != "live" || item.field("name").sha256() != identity) {
                throw PublicSourceUnavailableException(0, 3, false)
            }
            source = item.field("source")
            headers.addProperty("user-agent", item.field("agent").ifBlank { "NextPlayer" })
            source = SOURCE_PREFIX_PATTERN.replaceFirst(source, "")
        } else {
            val method = if (target.kind == "match") "o9" else "o6"
            val body = fetchPublicSource(
                deadlineMillis = resolveDeadline,
                clock = clock,
                transport = transport,
                endpoint = "https://albashatv.site/api.php",
                headers = mapOf("user-agent" to "okhttp/4.12.0", "accept" to "application/json"),
                body = "method=$method&event=view",
            )
            val item = JsonReader(body.inputStream().reader()).use { reader ->
                var found: JsonObject? = null
                reader.beginArray()
                while (reader.hasNext()) {
                    val parsed = JsonParser.parseReader(reader)
                    if (parsed is JsonObject && parsed.field("id") == itemId) {
                        if (found != null) throw PublicSourceUnavailableException(0, 3, false)
                        found = parsed
                    }
                }
                reader.endArray()
                found ?: throw PublicSourceUnavailableException(0, 3, false)
            }
            val matches = if (target.kind == "match") {
                if (!DAY_PATTERN.matches(value.field("day"))) throw InvalidResponseException()
                item.field("time") == "مباشر" &&
                    listOf(value.field("day"), item.field("team1"), item.field("team2"))
                        .joinToString("\n").sha256() == identity
            } else item.field("name").sha256() == identity
            if (!matches) throw PublicSourceUnavailableException(0, 3, false)
            source = item.field("url")
            mapOf("user_agent" to "user-agent", "refrens" to "referer", "origin" to "origin", "cookie" to "cookie")
                .forEach { (field, header) -> item.field(field).takeIf { it.isNotBlank() }?.let { headers.addProperty(header, it) } }
        }
        val pins = if (provider == "albasha.live.v1") setOf(8080) else emptySet()
        val validated = try {
            if (provider == "albasha.live.v1") NetworkSecurityPreconditions.validateAlbashaTranscodeUrl(source, headers.size() != 0)
            else UriValidator.validateUrl(source, extraHttpPorts = pins)
        } catch (e: NetworkPolicyRejectedException) {
            throw PublicSourceUnavailableException(0, 3, false)
        }
        val path = validated.path.orEmpty().lowercase(Locale.ROOT)
        val format = if (path.endsWith(".m3u8") || (provider == "ostora.live.v1" && (path.endsWith(".json") || path.endsWith(".php")))) "hls" else "ts"
        return PlaybackCandidate(
            "$provider\n${target.kind}\n$itemId\n$identity\n$quality".sha256(),
            validated.toString(),
            NativeCatalogCipher.headers(headers, false),
            format,
            quality,
            emptyList(),
            emptySet(),
            if (format == "hls") fileExtension else null,
            pins,
        )
    }

    /** Returns the result of the first candidate whose attempt doesn't fail; cancellation is rethrown. */
    suspend fun <T> firstSuccessful(candidates: List<String>, attempt: suspend (String) -> T): T {
        for (candidate in candidates) {
            try {
                return attempt(candidate)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // fall through to the next candidate
            }
        }
        throw PublicSourceUnavailableException(0, 1, true)
    }

    /** Returns the string or number value of [name], or an empty string for anything else. */
    private fun JsonObject.field(name: String): String {
        val element = get(name)
        if (element is JsonPrimitive && (element.isString || element.isNumber)) return element.asString
        return ""
    }

    /** Decodes the base64 value of [name], which must decode to exactly [size] bytes. */
    private fun JsonObject.base64Field(name: String, size: Int): ByteArray {
        val encoded = field(name).takeIf { it.length <= 64 }
        return encoded?.decodeBase64()?.toByteArray()?.takeIf { it.size == size }
            ?: throw InvalidResponseException()
    }

    private fun String.sha256(): String = NativeCatalogCipher.sha256Hex(toByteArray(Charsets.UTF_8))
}
