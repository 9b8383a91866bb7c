/*
 * Shows a public link (a shared work page) that needs no signed-in session: the page named by the
 * public_work_url extra, or by the intent's data. SessionTracker never redirects from this screen
 * to the splash screen and does not reset its state when it opens.
 */
package com.garvenix.orgs.ui.links

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class PublicLinkActivity : AppCompatActivity() {

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = intent.getStringExtra("public_work_url")?.takeIf { it.isNotBlank() }
            ?: intent.dataString.orEmpty()
        // Only web pages open here; any other link ends the screen.
        val scheme = Uri.parse(link).scheme?.lowercase()
        if (scheme != "https" && scheme != "http") {
            finish()
            return
        }
        webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) webView.loadUrl(link)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onDestroy() {
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
