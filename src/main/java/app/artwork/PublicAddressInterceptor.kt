/*
 * Runs as a network interceptor, after OkHttp has connected, so it checks the address of the
 * socket actually used and throws when no connection is present.
 */
package app.artwork

import app.panel.NetworkPolicyRejectedException
import app.panel.UriValidator
import okhttp3.Interceptor
import okhttp3.Response

// Rejects connections whose remote address is not public.
internal class PublicAddressInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val address = chain.connection()?.socket()?.inetAddress ?: throw NetworkPolicyRejectedException()
        if (!UriValidator.isPublicAddress(address)) throw NetworkPolicyRejectedException()
        return chain.proceed(chain.request())
    }
}
