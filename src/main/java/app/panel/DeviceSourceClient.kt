/*
 * What a device playback source asks of its client (written from RemoteSource,
 * which implements it): the device and session keys, the server time, a session (re)opening, the
 * API origin sent as user agent, the provider's execution policy and the transport requests.
 */
package app.panel

interface DeviceSourceClient {
    fun getDeviceId(): String

    fun getSessionToken(): String?

    fun getTimeoutMillis(): Long

    suspend fun openSession(nonce: String): Any

    fun getUserAgent(): String

    fun attachListener(listener: ExecutionPolicy)

    suspend fun requestSource(scheme: String, body: ByteArray): ProviderDescriptor
}
