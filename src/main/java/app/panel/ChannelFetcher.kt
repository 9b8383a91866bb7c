/*
 * Looks up one channel in cached panel JSON, but only while the device is online and only in a
 * cache entry matching the current session, server endpoint, token digest, network key and package
 * hash. The short cache is tried before the long one. A payload that fails to parse, or has no
 * channels array, is skipped rather than ending the search.
 */
package app.panel

import android.os.SystemClock
import app.common.AppState
import app.extractor.ClientFactory
import app.json.JsonParsing
import app.ads.SessionRegistry
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CoroutineScope

/** Finds the channel entry whose id is [channelId] in the stored panel data. */
class ChannelFetcher(private val channelId: String) {

    suspend fun fetch(scope: CoroutineScope): Any? {
        val appContext = PanelRepository.application ?: return null
        // The monitor registers a connectivity callback when it is built, so the finally block
        // closes it on every path, including the early offline return.
        val probe = NetworkMonitor(appContext, ClientFactory(5))
        try {
            if (probe.networkKey() == "offline") {
                return null
            }
            val stamp = AppState.sessionStamp
            val endpoint = ServerConfigManager.current.endpoint()
            val tokenBytes = ServerConfigManager.current.token.toByteArray(Charsets.UTF_8)
            // The token is hashed rather than embedded raw, and the network key is included, so
            // the same token on another network or a new token on this one builds a different key.
            val sessionKey = "$stamp:$endpoint:${NativeCatalogueCodec.sha256Hex(tokenBytes)}:${probe.networkKey()}"
            val hash = SessionRegistry.currentPackageHash()
            val now = SystemClock.elapsedRealtime()
            val holders = listOf(PanelRepository.shortCache, PanelRepository.longCache)
            for (holder in holders) {
                val payload = holder.lookup(now, sessionKey, hash) ?: continue
                val root = runCatching { JsonParsing.parse(payload).asObject() }
                    .getOrNull() ?: continue
                val channels = root.array("channels") ?: continue
                for (element in channels.elements) {
                    val channel = element.asObject()
                    val id = channel.field("id")?.asText()
                    if (id == channelId) {
                        // Returns the first match, so a later duplicate id or the long cache is
                        // never consulted once one is found.
                        return channel.copy()
                    }
                }
            }
            return null
        } finally {
            probe.close()
        }
    }
}
