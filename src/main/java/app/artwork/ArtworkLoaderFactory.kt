/*
 * Supplies Glide with a loader that accepts every GlideUrl and passes each one, whatever its size
 * or options, to an ArtworkStreamFetcher. The companion builds one OkHttp client on first use and
 * holds the limits that the fetcher reads on every load.
 */
package app.artwork

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import okhttp3.OkHttpClient
import java.io.InputStream

internal class ArtworkLoaderFactory : ModelLoader<GlideUrl, InputStream> {
    override fun handles(model: GlideUrl): Boolean = true

    override fun buildLoadData(
        model: GlideUrl,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        return ModelLoader.LoadData(model, ArtworkStreamFetcher(model))
    }

    companion object {
        // Redirects are left to ArtworkStreamFetcher; each connection must reach a public address.
        val sharedLoader = lazy {
            OkHttpClient.Builder()
                .followRedirects(false)
                .addNetworkInterceptor(PublicAddressInterceptor())
                .build()
        }
        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes.
         */
        const val MAX_ARTWORK_BYTES = 8L * 1024L * 1024L
        const val TOTAL_TIMEOUT_SECONDS = 25L
        const val MAX_REDIRECTS = 3
    }
}
