/*
 * Reads a server-ordering policy from a JSON response and checks it. It then uses the policy to
 * reorder sources and to map hosts to provider keys. parsePolicy returns a ServerInfo only if
 * validatePolicy also passes. applyPolicy checks the policy again, so an invalid or unconfigured
 * policy leaves the original order. Hosts from policy fields and from URLs all go through
 * normalizeHost, so every comparison uses one form.
 */
package com.garvenix.orgs.data.remote

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.URI
import java.util.Locale

object PolicyParser {

    /**
     * A missing field, a wrong JSON type or a failed require throws inside runCatching and yields
     * null rather than a partial policy. Size caps are checked before each array is mapped.
     */
    fun parsePolicy(body: String): ServerInfo? = runCatching {
        val root = JsonParser.parseString(body).asJsonObject
        require(readBoolean(root["success"]))
        val policy = root["server_order"].asJsonObject
        // The version must be a JSON number whose text is exactly 1, so 1.0 or the string "1" is
        // rejected.
        require(policy["version"].asJsonPrimitive.let { it.isNumber && it.asString == "1" })

        val rawOrder = policy["order"].asJsonArray
        require(rawOrder.size() <= 128)
        val rawProviders = policy["providers"].asJsonArray
        require(rawProviders.size() <= 128)
        val rawAliases = policy["aliases"].asJsonObject
        require(rawAliases.size() <= 256)

        ServerInfo(
            revision = readString(policy["revision"]),
            configured = readBoolean(policy["configured"]),
            order = rawOrder.map(::readString),
            providers = rawProviders.map { provider ->
                val item = provider.asJsonObject
                val rawDomains = item["domains"].asJsonArray
                require(rawDomains.size() <= 128)
                ProviderRule(
                    key = readString(item["key"]),
                    domains = rawDomains.map(::readString),
                )
            },
            aliases = rawAliases.entrySet().associate { it.key to readString(it.value) },
        ).also { require(validatePolicy(it)) }
    }.getOrNull()

    fun normalizeHost(raw: String): String {
        var value = raw.trim()
            .lowercase(Locale.US)
            .removePrefix("[embed]")
        if ("://" in value) {
            value = runCatching { URI(value).host.orEmpty() }.getOrDefault("")
        }
        value = value.removePrefix("www.")
        if (value.length !in 1..253) return ""
        if (!value.contains('.') || ".." in value) return ""
        if (!HOST_RE.matches(value)) return ""
        return value
    }

    fun resolveDomainProvider(url: String, policy: ServerInfo): String {
        var host = normalizeHost(url)
        val seen = mutableSetOf<String>()
        // Follows alias links for at most eight hops. A revisited host means a cycle and gives no
        // provider, and so does a host that is still aliased after the last hop.
        repeat(8) {
            val target = policy.aliases[host] ?: return@repeat
            if (!seen.add(host)) return ""
            host = target
        }
        if (host in policy.aliases) return ""

        // The longest matching domain wins. For host cdn.a.example.com with domains example.com
        // and a.example.com, the provider of a.example.com is returned.
        return policy.providers
            .flatMap { provider -> provider.domains.map { it to provider.key } }
            .filter { (domain, _) -> host == domain || host.endsWith(".$domain") }
            .maxByOrNull { (domain, _) -> domain.length }
            ?.second
            .orEmpty()
    }

    fun applyPolicy(order: List<String>, policy: ServerInfo?): List<Int> {
        if (policy == null || !policy.configured || !validatePolicy(policy)) {
            return order.indices.toList()
        }
        val rank = policy.order.withIndex().associate { (index, key) -> key to index }
        // Listed keys come first, in policy order. Unlisted keys get policy.order.size + index, so
        // they follow in their original order. Example: policy order [b] and three sources with b
        // at index 2 give [2, 0, 1].
        return order.indices.sortedBy { index ->
            rank[SourceId.keyAt(index, order)] ?: (policy.order.size + index)
        }
    }

    fun validatePolicy(policy: ServerInfo): Boolean {
        if (!REVISION_RE.matches(policy.revision)) return false
        if (policy.providers.size > 128 || policy.order.size > 128 || policy.aliases.size > 256) return false
        val providerKeys = policy.providers.map { it.key }
        if (providerKeys.toSet().size != providerKeys.size) return false
        if (providerKeys.any { !SOURCE_KEY_RE.matches(it) }) return false
        if (policy.order.toSet().size != policy.order.size) return false
        // Every provider key must appear in the order exactly once, and the order may hold no
        // other key.
        if (policy.order.toSet() != providerKeys.toSet()) return false

        val domains = mutableSetOf<String>()
        policy.providers.forEach { provider ->
            if (provider.domains.isEmpty() || provider.domains.size > 128) return false
            provider.domains.forEach { domain ->
                if (normalizeHost(domain) != domain || !domains.add(domain)) return false
            }
        }
        if (domains.size > 512) return false
        return policy.aliases.all { (source, target) ->
            normalizeHost(source) == source && normalizeHost(target) == target && source != target
        }
    }

    private fun readBoolean(element: JsonElement?): Boolean {
        require(element is JsonPrimitive && element.isBoolean)
        return element.asBoolean
    }

    private fun readString(element: JsonElement?): String {
        require(element is JsonPrimitive && element.isString)
        return element.asString
    }

    private val REVISION_RE = Regex("[a-f0-9]{64}")
    private val SOURCE_KEY_RE = Regex("(?:f:[a-z][a-z0-9_]{0,48}|d:[a-z0-9.-]{1,253})")
    private val HOST_RE = Regex("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")
}

/*
 * The source key a policy's order names for one source URL: "d:" and the URL's normalized host,
 * or null when the URL has no usable host.
 */
object SourceId {

    fun keyAt(index: Int, urls: List<String>): String? {
        val host = PolicyParser.normalizeHost(urls.getOrNull(index) ?: return null)
        return if (host.isEmpty()) null else "d:$host"
    }
}
