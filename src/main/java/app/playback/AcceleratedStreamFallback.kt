/*
 * Fallback of a routed accelerated stream (RoutedCallFactory kind 3): a request for the stream's
 * URL that fails on the network or gets a 5xx answer is sent once more on a fresh connection.
 * Requests for other URLs pass through untouched.
 */
package app.playback

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class AcceleratedStreamFallback(private val url: HttpUrl) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.url != url) return chain.proceed(request)
        val first = try {
            chain.proceed(request)
        } catch (e: IOException) {
            if (chain.call().isCanceled()) throw e
            null
        }
        if (first != null && first.code < 500) return first
        first?.close()
        return chain.proceed(request.newBuilder().header("Connection", "close").build())
    }
}
