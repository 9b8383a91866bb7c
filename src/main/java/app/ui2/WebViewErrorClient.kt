/*
 * Keeps WebView navigation inside an allow-list built from source and reports the load outcome
 * through callbacks. Main-frame, HTTP and SSL errors all go through reportError, which calls
 * onError only for the first one. onFinished runs at most once and is skipped once an error has
 * been reported.
 */
package app.ui2

import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.data.UrlAllowList

class WebViewErrorClient(
    source: String,
    private val onError: (Int) -> Unit,
    private val onFinished: () -> Unit
) : WebViewClient() {
    private val urlFilter = UrlAllowList(source)
    private var errorReported = false
    private var finishedNotified = false

    /**
     * Returning true blocks the navigation, so a null request or a URL outside the allow-list
     * never loads.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = (request ?: return true).url.toString()
        return !urlFilter.isAllowed(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return url == null || !urlFilter.isAllowed(url)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        reportError(errorCode)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Failures of subresources such as images or scripts are ignored; only the main frame
        // counts.
        if (request?.isForMainFrame == true) {
            // Falls back to -1 below API 23 or when no error object is given.
            reportError(if (Build.VERSION.SDK_INT >= 23 && error != null) error.errorCode else -1)
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        if (request?.isForMainFrame == true) {
            reportError(response?.statusCode ?: -1)
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // SSL problems are always cancelled, never allowed to proceed, and are reported as a
        // handshake failure.
        handler?.cancel()
        reportError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // onPageFinished can still arrive after an error, and may arrive more than once.
        if (errorReported || finishedNotified) return
        finishedNotified = true
        onFinished()
    }

    private fun reportError(errorCode: Int) {
        if (errorReported) return
        errorReported = true
        onError(errorCode)
    }
}
