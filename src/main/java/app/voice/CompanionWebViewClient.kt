/*
 * Confines the companion WebView. It cancels every navigation and lets only two kinds of request
 * load: HTTPS companion assets from the start URL's host and port, and TMDB poster paths. Every
 * other request gets an empty 403. Page start and page finish toggle activity.pageReady and reset
 * the voice state. Main-frame, SSL and renderer failures show the error overlay.
 */
package app.voice

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.ui.companion.SahrawyActivity
import java.io.ByteArrayInputStream

class CompanionWebViewClient(
    val activity: SahrawyActivity,
    val container: FrameLayout,
) : WebViewClient() {

    /**
     * Returning true stops the WebView from following any link or redirect itself, so it stays on
     * pages that were loaded directly.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = true

    // Only companion assets from the start page's origin and TMDB images may load; everything else gets a 403.
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val uri = request.url
        val origin = Uri.parse(activity.startUrl)
        // Ports must match exactly. A start URL with no explicit port gives -1, so a request to
        // the same host written with ":443" still gets a 403.
        val isCompanionAsset = uri.scheme == "https"
            && uri.host == origin.host
            && (uri.port == origin.port || uri.port == -1 && origin.port == -1)
            && (uri.path.orEmpty().startsWith("/companion-ai/")
                || uri.path.orEmpty().startsWith("/js/admin/companion/assets/"))
        val isTmdbImage = uri.scheme == "https"
            && uri.host == "image.tmdb.org"
            && uri.path.orEmpty().startsWith("/t/p/")
        return if (isCompanionAsset || isTmdbImage) {
            // Null lets the WebView fetch normally, while a non-null response replaces the network
            // load.
            null
        } else {
            WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Blocked",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Events from an old or destroyed WebView are ignored, so they cannot change the current
        // page's state.
        if (view !== activity.web || activity.webDestroyed) return
        activity.voiceController.release(false)
        activity.pageReady = false
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (view !== activity.web || activity.webDestroyed) return
        // Ready only when the finished URL is exactly the start URL and the account still matches
        // the hashed device id. Any other URL leaves it false.
        activity.pageReady = url == activity.startUrl
            && activity.currentAccount == ApiClient.hashDeviceId()
        if (activity.pageReady) {
            // The page's start hook is called only if the page defines one.
            view.evaluateJavascript("window.SahrawyStart&&window.SahrawyStart();", null)
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) SahrawyActivity.showErrorOverlay(view, container, activity)
    }

    @Suppress("DEPRECATION")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        // This older callback has no main-frame flag, so only failures of the start URL show the
        // overlay.
        if (failingUrl == activity.startUrl) SahrawyActivity.showErrorOverlay(view, container, activity)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame) SahrawyActivity.showErrorOverlay(view, container, activity)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error cancels the load, but only an error on the start URL shows the
        // overlay.
        handler.cancel()
        if (error.url == activity.startUrl) {
            SahrawyActivity.showErrorOverlay(view, container, activity)
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        SahrawyActivity.showErrorOverlay(view, container, activity)
        // Returning true reports the renderer loss as handled, so the app process is not killed
        // along with it.
        return true
    }

}
