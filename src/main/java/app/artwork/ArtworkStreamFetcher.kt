/*
 * Downloads artwork for Glide with OkHttp requests on the shared client, one hop at a time, and
 * checks every redirect target before the next request. loadData runs the loop, while cancel may
 * arrive from another thread and reaches it through the volatile fields. A successful body is kept
 * in currentStream until cleanup closes it, and Glide gets that body wrapped in
 * LimitedInputStream.
 */
package app.artwork

import app.panel.NetworkPolicyRejectedException
import app.panel.UriValidator
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import okhttp3.Call
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class ArtworkStreamFetcher(
    private val model: GlideUrl
) : DataFetcher<InputStream> {
    /**
     * Checked before and after each blocking step, so a cancelled load neither starts a new
     * request nor reports a result.
     */
    @Volatile
    private var cancelled = false

    @Volatile
    private var currentCall: Call? = null

    @Volatile
    private var currentStream: ResponseBody? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            var url = UriValidator.validateUrl(model.toStringUrl())
            var headers: Map<String, String> = model.headers
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(ArtworkLoaderFactory.TOTAL_TIMEOUT_SECONDS)
            var redirects = 0
            // Redirects are followed by hand so that every hop is validated.
            while (redirects <= ArtworkLoaderFactory.MAX_REDIRECTS) {
                if (cancelled) return
                val remainingNanos = deadline - System.nanoTime()
                if (remainingNanos <= 0L) throw IOException("Artwork timed out")
                val builder = Request.Builder().url(url.toString())
                for ((key, value) in headers) {
                    builder.header(key, value)
                }
                val call = ArtworkLoaderFactory.sharedLoader.value.newCall(builder.build())
                currentCall = call
                // Checked again after currentCall is published, because a cancel that ran before
                // that point had no call to cancel.
                if (cancelled) {
                    call.cancel()
                    return
                }
                // The call timeout is the time left before the shared deadline; with the 25-second
                // budget, a first hop that takes 10 seconds leaves about 15 seconds for the next.
                call.timeout().timeout(remainingNanos, TimeUnit.NANOSECONDS)
                val response = call.execute()
                if (cancelled) {
                    response.close()
                    return
                }
                if (response.code in setOf(301, 302, 303, 307, 308)) {
                    val location = response.header("Location")
                    response.close()
                    // redirects counts the hops already followed, so three redirects are followed
                    // and a fourth fails, which gives at most four requests; a redirect without a
                    // Location header also fails.
                    if (redirects == ArtworkLoaderFactory.MAX_REDIRECTS || location == null) {
                        throw IOException("Artwork redirect limit")
                    }
                    val redirectedUrl = UriValidator.validateUrl(url.resolve(location).toString())
                    // Once the chain is on https, a redirect to plain http is refused.
                    if (url.scheme == "https" && redirectedUrl.scheme != "https") {
                        throw NetworkPolicyRejectedException()
                    }
                    // Only generic headers are carried over to another origin.
                    if (!UriValidator.isSameOrigin(url, redirectedUrl)) {
                        headers = headers.filterKeys { key ->
                            key.lowercase(Locale.US) in setOf("user-agent", "accept", "accept-language")
                        }
                    }
                    url = redirectedUrl
                    redirects++
                    continue
                }
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Artwork HTTP ${response.code}")
                }
                val responseBody = response.body ?: run {
                    response.close()
                    throw IOException("Artwork empty")
                }
                // contentLength() is -1 when the size is not declared, so this rejects only bodies
                // that announce more than the limit.
                if (responseBody.contentLength() > ArtworkLoaderFactory.MAX_ARTWORK_BYTES) {
                    response.close()
                    throw IOException("Artwork too large")
                }
                currentStream = responseBody
                callback.onDataReady(LimitedInputStream(responseBody.byteStream()))
                return
            }
        } catch (error: Exception) {
            // Any failure, including a call aborted by cancel, closes a kept body; after a cancel
            // the callback is not told.
            cleanup()
            if (!cancelled) callback.onLoadFailed(error)
        }
    }

    override fun cleanup() {
        val stream = currentStream
        currentStream = null
        stream?.close()
    }

    /**
     * Cancelling the call makes a blocked execute() throw, and the catch in loadData absorbs that
     * without reporting it.
     */
    override fun cancel() {
        cancelled = true
        currentCall?.cancel()
    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource() = DataSource.REMOTE
}
