/*
 * Finds DLNA media renderers on the local network in two phases. An SSDP M-SEARCH multicast
 * collects candidate description URLs from replies, then each description is fetched over HTTP and
 * parsed by UpnpClient into a renderer. Both phases stop once the scope's job is no longer active.
 * The receive phase is also limited by a time budget and a cap on candidates.
 */
package app.cast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException

class SsdpDiscovery(private val scope: CoroutineScope) {

    suspend fun discover(): List<DlnaRenderer> {
        val job = scope.coroutineContext[Job]
        // Keyed by URL, so a device that replies to both searches is kept once, in order of its
        // first reply.
        val found = LinkedHashMap<String /* description URL */, String /* host */>()
        val deadline = System.nanoTime() + TOTAL_BUDGET_NS
        DatagramSocket().use { sock ->
            sock.soTimeout = READ_TIMEOUT_MS
            val msg = (
                "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: $MCAST_ADDR:$MCAST_PORT\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: $ST_RENDERER\r\n\r\n"
            ).toByteArray(Charsets.US_ASCII)
            // The same datagram goes out twice, so a second copy remains if one is lost, and
            // replies to both copies merge in found.
            val target = System.getProperty(TARGET_PROPERTY)?.takeIf { it.isNotEmpty() }
            val address = InetAddress.getByName(target?.substringBeforeLast(':') ?: MCAST_ADDR)
            val port = target?.substringAfterLast(':')?.toInt() ?: MCAST_PORT
            repeat(2) { sock.send(DatagramPacket(msg, msg.size, address, port)) }
            val buf = ByteArray(8192)
            // If the scope has no Job, job is null, the loop never runs and nothing is found.
            while (job?.isActive == true && System.nanoTime() < deadline && found.size < MAX_CANDIDATES) {
                val pkt = DatagramPacket(buf, buf.size)
                // The 350 ms receive timeout only rechecks the loop conditions, so cancellation or
                // the 4 s deadline is noticed within one timeout.
                try { sock.receive(pkt) } catch (_: SocketTimeoutException) { continue }
                val text = String(buf, 0, pkt.length, Charsets.UTF_8)
                val loc = text.lineSequence()
                    .firstOrNull { it.startsWith("location:", true) }?.substringAfter(':')?.trim()
                    ?: continue
                // A reply whose location fails checkLanUrl against the sender's address is dropped
                // without error.
                runCatching { with(UpnpClient) { loc.checkLanUrl(pkt.address.hostAddress) } }
                    .onSuccess { found[loc] = pkt.address.hostAddress ?: "" }
            }
        }
        // At most 8 of up to 16 candidates are fetched, in reply order. Exceptions, non-200
        // responses and unparsed bodies give null and are dropped, and renderers sharing a control
        // URL are then reduced to the first.
        return found.keys.take(MAX_DESC_FETCHES).mapNotNull { loc ->
            if (job == null || !job.isActive) return@mapNotNull null
            runCatching {
                with(UpnpClient) { loc.checkLanUrl(null) }.openConnection().let {
                    (it as HttpURLConnection).apply {
                        connectTimeout = DESC_TIMEOUT_MS
                        readTimeout = DESC_TIMEOUT_MS
                        instanceFollowRedirects = false
                    }.let { conn ->
                        try { if (conn.responseCode == 200) UpnpClient.parseRenderer(loc, UpnpClient.readResponse(conn)) else null }
                        finally { conn.disconnect() }
                    }
                }
            }.getOrNull()
        }.distinctBy { it.controlUrl }
    }

    companion object {
        /**
         * Setting: "host:port" that takes the place of the SSDP multicast group (the tests point it
         * at a renderer stand-in on 127.0.0.1); unset, the search goes to the group.
         */
        const val TARGET_PROPERTY = "cast.ssdp.target"

        /** The host the setting names, whose replies and URLs count as on the LAN; else null. */
        fun targetHost(): String? = System.getProperty(TARGET_PROPERTY)?.substringBeforeLast(':')?.takeIf { it.isNotEmpty() }

        private const val MCAST_ADDR = "239.255.255.250"
        private const val MCAST_PORT = 1900
        private const val ST_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        private const val TOTAL_BUDGET_NS = 4_000_000_000L
        private const val READ_TIMEOUT_MS = 350
        private const val DESC_TIMEOUT_MS = 700
        private const val MAX_CANDIDATES = 16
        private const val MAX_DESC_FETCHES = 8
    }
}
