/*
 * Resolves hostnames for OkHttp by handing each lookup to a CachingDnsResolver, which is built
 * from the system resolver, a DNS-over-HTTPS query function and a cache loader. The HTTPS path
 * sends one JSON query per provider in parallel, each through that provider's own client, and
 * returns the first usable answer. Responses are strictly checked by parseAnswer, which follows
 * CNAME chains and keeps the smallest TTL it sees.
 */
package com.garvenix.orgs.data.remote

import app.panel.UriValidator
import com.google.gson.JsonParser
import okhttp3.Cache
import okhttp3.Dns
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Hostname lookup through a caching resolver that can query public
 * DNS-over-HTTPS providers using their JSON API.
 */
object DnsOverHttpsResolver : Dns {

    /**
     * Order matters: resolveOnHttps submits providers in list order, and each entry is also a key
     * in the client map.
     */
    @JvmField
    val providers = listOf(
        Resolver(
            host = "cloudflare-dns.com",
            ipv6 = "2606:4700:4700::1111",
            path = "/dns-query",
            ip = byteArrayOf(1, 1, 1, 1),
        ),
        Resolver(
            host = "dns.google",
            ipv6 = "2001:4860:4860::8888",
            path = "/resolve",
            ip = byteArrayOf(8, 8, 8, 8),
        ),
    )

    /**
     * Lazy, so no clients are built until the first HTTPS query; each provider gets its own client
     * with short timeouts.
     */
    @JvmField
    val clientLazy: Lazy<Map<Resolver, OkHttpClient>> = lazy {
        providers.associateWith {
            OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .callTimeout(4, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * The system resolver, the HTTPS resolver and the cache loader are passed as functions; how
     * they are combined is up to CachingDnsResolver.
     */
    @JvmField
    val resolver = CachingDnsResolver(
        { _: String -> true },
        ::resolveOnHttps,
        AnswerCache::load,
    )

    /**
     * HTTP cache of ApiClient's client, in the process's temporary directory (the app's cache
     * directory on Android).
     */
    @JvmField
    val sharedClientCache: Cache = Cache(File(System.getProperty("java.io.tmpdir") ?: ".", "http_cache"), 10L * 1024 * 1024)

    @JvmField
    val fallbackLookup: (String) -> List<InetAddress> = { hostname -> InetAddress.getAllByName(hostname).toList() }

    override fun lookup(hostname: String): List<InetAddress> = resolver.lookup(hostname)

    /**
     * Returns the first answer with at least one address, or null if none arrives within about six
     * seconds. Throws DnsFailureException only when no provider succeeded and at least one
     * reported that failure.
     */
    internal fun resolveOnHttps(host: String): HostLookupResult? {
        val pending = providers.map { provider ->
            val baseUrl = "https://${provider.host}${provider.path}"
            val url = baseUrl.toHttpUrl().newBuilder()
                .addQueryParameter("name", host)
                .addQueryParameter("type", "A")
                .addQueryParameter("cd", "false")
                .apply {
                    // The subnet parameter is added only for the provider whose host matches this
                    // name.
                    if (provider.host == "dns.google") addQueryParameter("edns_client_subnet", "0.0.0.0/0")
                }
                .build()
            val client = clientLazy.value.getValue(provider)
            val rq = Request.Builder()
                .url(url)
                .header("Accept", "application/dns-json")
                .get()
                .build()
            val call = client.newCall(rq)
            // Pairs the blocking call with its cancel hook, so a call that is never submitted, or
            // that loses the race, can still be aborted.
            PendingQuery(
                {
                    call.execute().use { response ->
                        if (response.isSuccessful) response.body?.string()?.let { body ->
                            parseAnswer(host, body)
                                ?: if (isNegativeAnswer(host, body)) throw DnsFailureException() else null
                        } else null
                    }
                },
                call::cancel,
            )
        }
        val completion = ExecutorCompletionService<HostLookupResult?>(Net.IO)
        val futures = ArrayList<Future<HostLookupResult?>>()
        // Overall deadline for all provider queries.
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(6000L.coerceIn(1L, 6000L))
        return try {
            pending.take(2).forEach { query ->
                try {
                    // If the executor rejects a task, its call is cancelled and that provider is
                    // skipped. The loop below then waits only for the futures that were accepted.
                    futures += completion.submit(Callable { query.resolve() })
                } catch (e: RejectedExecutionException) {
                    query.cancel()
                }
            }
            var sawDnsFailure = false
            // Takes futures in completion order, at most once per submitted query. The wait stops
            // early when the shared deadline runs out.
            repeat(futures.size) {
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0) return@repeat
                val completed = completion.poll(remainingNanos, TimeUnit.NANOSECONDS) ?: return@repeat
                try {
                    val answer = completed.get()
                    // An empty or null answer does not end the race; the next provider to finish
                    // can still win.
                    if (answer != null && answer.addresses.isNotEmpty()) return answer.also { AnswerCache.store(host, it) }
                } catch (error: ExecutionException) {
                    // Walks the whole cause chain, because the executor wraps the original
                    // exception.
                    if (generateSequence<Throwable>(error) { it.cause }.any { it is DnsFailureException }) {
                        sawDnsFailure = true
                    }
                }
            }
            if (sawDnsFailure) throw DnsFailureException()
            null
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt(); null
        } finally {
            // Always runs, so the losing HTTP calls and their threads are stopped once a winner is
            // returned or the deadline passes.
            pending.forEach { runCatching { it.cancel() } }
            futures.forEach { it.cancel(true) }
        }
    }

    fun parseAnswer(hostname: String, json: String): HostLookupResult? {
        return runCatching {
            // Any failed check returns null from the whole function, not just from the current
            // lambda. Oversized or malformed JSON is rejected before it is used.
            if (json.length > 16 * 1024) return null
            val root = JsonParser.parseString(json).asJsonObject
            if (root["Status"]?.asInt != 0 || root["TC"]?.asBoolean == true || root["CD"]?.asBoolean == true) return null
            val wanted = hostname.normalizeHost()
            val query = root.getAsJsonArray("Question") ?: return null
            // The response must echo exactly one A question for the same name. For example,
            // "Example.COM." matches "example.com".
            if (query.size() != 1 || query[0].asJsonObject["name"].asString.normalizeHost() != wanted ||
                query[0].asJsonObject["type"].asInt != 1) return null
            val rawAnswers = root.getAsJsonArray("Answer") ?: return null
            if (rawAnswers.size() > 32) return null
            val names = linkedSetOf(wanted)
            // The TTL starts capped at 120 seconds and only ever goes down. For example, a CNAME
            // with TTL 300 and an A record with TTL 60 give 60.
            var minTtl = 120L
            // Collect CNAME aliases of the queried name; repeated passes handle records listed out of order.
            repeat(8) {
                for (element in rawAnswers) {
                    val item = element.asJsonObject
                    if (item["type"].asInt == 5 && item["name"].asString.normalizeHost() in names) {
                        names += item["data"].asString.normalizeHost()
                        minTtl = minOf(minTtl, item["TTL"].asLong.coerceAtLeast(0L))
                    }
                }
            }
            val addresses = rawAnswers.mapNotNull { element ->
                val item = element.asJsonObject
                // A records for names outside the alias set are skipped rather than rejected.
                if (item["type"].asInt != 1 || item["name"].asString.normalizeHost() !in names) return@mapNotNull null
                val octets = item["data"].asString.split('.')
                if (octets.size != 4 || octets.any { octet ->
                        val value = octet.toIntOrNull()
                        // Octets must be plain decimal in 0..255 with no leading zeros. One bad
                        // record, or one non-public address, discards the whole answer.
                        value == null || value !in 0..255 || value.toString() != octet
                    }) return null
                val bytes = octets.map { it.toInt().toByte() }.toByteArray()
                // The queried name is attached to the address rather than the CNAME target.
                val address = InetAddress.getByAddress(wanted, bytes)
                if (!UriValidator.isPublicAddress(address)) return null
                minTtl = minOf(minTtl, item["TTL"].asLong.coerceAtLeast(0L))
                address
            }.distinct()
            addresses.takeIf { it.isNotEmpty() }?.let { HostLookupResult(minTtl, it) }
        }.getOrNull()
    }

    /** True when the response says the name does not exist or has no A records. */
    fun isNegativeAnswer(hostname: String, json: String): Boolean {
        return runCatching {
            val root = JsonParser.parseString(json).asJsonObject
            val query = root.getAsJsonArray("Question") ?: return false
            if (query.size() != 1) return false
            if (query[0].asJsonObject["name"].asString.normalizeHost() != hostname.normalizeHost() ||
                query[0].asJsonObject["type"].asInt != 1) return false
            if (root["TC"]?.asBoolean == true || root["CD"]?.asBoolean == true) return false
            // Status 3 means the name does not exist; status 0 with no answers means it exists but
            // has no records.
            root["Status"]?.asInt == 3 ||
                (root["Status"]?.asInt == 0 && (root.getAsJsonArray("Answer")?.size() ?: 0) == 0)
        }.getOrDefault(false)
    }

    /**
     * Strips one trailing root dot and lowercases with a fixed locale, so matching does not depend
     * on the device language.
     */
    fun String.normalizeHost(): String = removeSuffix(".")
        .lowercase(Locale.US)

}
