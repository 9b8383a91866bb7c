/*
 * Call.Factory that routes the requests for one stream URL (kind 3: an accelerated CDN .mp4,
 * PlaybackUtilsKt.buildMediaRequest) through the rule client's OkHttpClient with the stream's
 * fallback interceptor added; every other request goes to the rule client as is. A routed call
 * carries the client's extra headers and is tracked by the client, so closing it cancels the call.
 */
package app.task3

import app.playback.RuleHttpClient
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

class RoutedCallFactory(
    private val client: RuleHttpClient,
    private val target: HttpUrl,
    private val fallback: Interceptor,
    val kind: Int,
) : Call.Factory {
    private val routed: OkHttpClient by lazy { client.client.newBuilder().addInterceptor(fallback).build() }

    override fun newCall(request: Request): Call {
        if (request.url != target) return client.newCall(request)
        val builder = request.newBuilder()
        client.extraHeaders.forEach { (name, value) -> builder.header(name, value) }
        val call = routed.newCall(builder.build())
        // Same bookkeeping as RuleHttpClient.newCall: a call made after close is cancelled at once.
        val cancelNow = synchronized(client.lock) {
            client.started = true
            if (!client.closed) client.activeCalls.add(call)
            client.closed
        }
        if (cancelNow) call.cancel()
        return call
    }
}
