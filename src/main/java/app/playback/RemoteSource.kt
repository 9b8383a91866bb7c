/*
 * Implements DeviceSourceClient by forwarding each call to a shared helper: the stream controller
 * supplies the device id, and SessionRegistry supplies the token, time and session opening.
 * ServerConfigManager supplies the user agent, PanelRepository takes listeners and ApiClient
 * carries source requests. The only state it writes is the shared consumed flag, which the caller
 * holds by reference. That flag flips to true once a "prepare" request has been issued.
 */
package app.playback

import app.ads.SessionRegistry
import app.panel.DeviceSourceClient
import app.panel.DevicePlaybackTarget
import app.panel.ExecutionPolicy
import app.panel.PanelRepository
import app.panel.ProviderDescriptor
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl

class RemoteSource(
    private val api: StreamController,
    private val store: DevicePlaybackTarget,
    private val consumed: Ref.BooleanRef,
) : DeviceSourceClient {
    override fun getDeviceId(): String {
        return api.buildSessionKey()
    }

    override fun getSessionToken(): String? {
        return SessionRegistry.currentPackageHash()
    }

    override fun getTimeoutMillis(): Long {
        return SessionRegistry.serverTimeMillis()
    }

    override suspend fun openSession(nonce: String): Any {
        return SessionRegistry.invalidateIfChanged(nonce)
    }

    override fun getUserAgent(): String {
        // The configured base URL is cut down to its origin: the path is reset to "/", the query
        // and fragment are dropped, and the trailing slash is removed.
        val url = ServerConfigManager.apiConfig.baseUrl()
        val prefix = try {
            url.toHttpUrl().newBuilder().encodedPath("/").query(null).fragment(null).build().toString()
                .removeSuffix("/")
        } catch (e: IllegalArgumentException) {
            // A base URL that cannot be parsed yields an empty string instead of an exception.
            null
        }
        return prefix ?: ""
    }

    override fun attachListener(listener: ExecutionPolicy) {
        // The provider comes from the playback target at the moment of attaching.
        PanelRepository.refreshProvider(listener, store.resolveProvider())
    }

    override suspend fun requestSource(scheme: String, body: ByteArray): ProviderDescriptor {
        // The flag is set before the request is sent, so it stays true even if sendTransport
        // throws.
        if (scheme == "prepare") consumed.element = true
        return ApiClient.sendTransport(scheme, body).let {
            ProviderDescriptor(it.code, it.detail, it.reason, it.origin, it.payload)
        }
    }

}
