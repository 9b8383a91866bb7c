/*
 * Resolves a YouTube preview off the main thread: the page URL goes to the extractor endpoint
 * (app.extractor.extract, on the configured server), and its best source is played back on the
 * main thread through an ExoPlayer in the preview's player view. A preview that was dismissed or
 * reloaded meanwhile (another binding) ignores the result; no source, or a failure, shows the page
 * in the web view instead. PlayerRunnable does the same for the ad dialog with resolve/buildPlayer.
 */
package app.detail

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.webkit.WebView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import app.ads.UrlUtils
import app.comments.PlayerListener
import app.extractor.StreamSource
import app.extractor.extract
import app.playback.createPlayerFactory
import kotlinx.coroutines.runBlocking

class LoadThread(
    val owner: MediaPreviewDialog,
    val videoId: String,
    val binding: MediaPreviewViews,
    val url: String,
) : Runnable {
    override fun run() {
        val source = resolve(url)
        owner.handler.post {
            if (owner.released || owner.binding !== binding || owner.url != url) return@post
            if (source == null) {
                owner.loadWebPage(url)
                return@post
            }
            val exoPlayer = buildPlayer(owner.activity, source)
            owner.player = exoPlayer
            val playerView = binding.playerView as PlayerView
            (binding.webView as WebView).visibility = View.GONE
            (binding.playIcon as ImageView).visibility = View.GONE
            (binding.errorView as View).visibility = View.GONE
            (binding.progressBar as ProgressBar).visibility = View.VISIBLE
            playerView.visibility = View.VISIBLE
            playerView.player = exoPlayer
            exoPlayer.volume = 1.0f
            // A stream that fails still falls back to the YouTube page, not the stream URL.
            exoPlayer.addListener(PlayerListener(1, owner, binding, url))
            exoPlayer.setMediaItem(MediaItem.fromUri(source.url))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    companion object {
        /** The extractor's first (best) source for a page URL, or null when it has none or fails. */
        fun resolve(pageUrl: String): StreamSource? =
            runCatching { runBlocking { extract(pageUrl) } }.getOrNull()
                ?.firstOrNull { it.url.isNotBlank() }

        /** A player whose HTTP requests carry the URL's headers and the source's own headers. */
        fun buildPlayer(activity: Activity, source: StreamSource): ExoPlayer {
            val dataSourceFactory = DefaultHttpDataSource.Factory()
            dataSourceFactory.setDefaultRequestProperties(UrlUtils.buildHeaders(source.url) + source.headers)
            dataSourceFactory.setUserAgent(
                "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            dataSourceFactory.setConnectTimeoutMs(15000)
            dataSourceFactory.setReadTimeoutMs(25000)
            dataSourceFactory.setAllowCrossProtocolRedirects(true)
            val builder = createPlayerFactory(activity)
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            return builder.build()
        }
    }
}
