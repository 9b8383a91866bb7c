/*
 * Hosts an HTML page in a WebView, passes it voice recognition events and speaks replies through
 * text-to-speech. onCreate checks for a stored user id and an HTTPS server base, then builds the
 * page URL and filters an optional work passed in the intent. It then creates the voice controller
 * and the first WebView inside a container that can be emptied and refilled. The flags started,
 * pageReady and webDestroyed are shared gates: voice events, pending voice retries and speech only
 * go through while the activity is started, the page is ready and the current WebView is alive. On
 * a load failure the WebView is torn down and replaced by an overlay whose button builds a new
 * one.
 */
package com.garvenix.orgs.ui.companion

import J6.BaseActivity
import app.auth.AuthSession
import app.handler.ActivityCallbacks
import app.voice.CompanionJsBridge
import app.voice.CompanionWebViewClient
import app.voice.VoiceRecognizer
import app.voice.fetchReply
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.core.view.WindowCompat
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import androidx.activity.result.contract.ActivityResultContracts
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import app.library.LocalizedStrings
import app.library.SessionStore
import java.util.Locale
import java.util.regex.Pattern
import app.diagnostics.BridgeFunction

class SahrawyActivity : BaseActivity() {

    companion object {
        const val NO_FLAG = 0

        /**
         * Destroy the WebView and show an error overlay with Retry + Close buttons.
         */
        internal fun showErrorOverlay(
            failedWebView: WebView,
            container: FrameLayout,
            activity: SahrawyActivity
        ) {
            // destroyWebView returns false when failedWebView is no longer the current one or was
            // already torn down, so a late or repeated failure report never stacks a second
            // overlay or removes a newer WebView.
            if (!activity.destroyWebView(container, failedWebView)) return
            if (activity.isFinishing || activity.isDestroyed) return

            val errLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // Converts 24 dp to pixels; at a density of 2.0 the padding is 48 px on each side.
                val pad = (24 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
            }
            errLayout.addView(TextView(errLayout.context).apply {
                setText(R.string.companion_load_error)
                setTextColor(Color.WHITE)
                textSize = 16f
                gravity = Gravity.CENTER
            })
            errLayout.addView(Button(errLayout.context).apply {
                setText(R.string.browse)
                setOnClickListener {
                    // setupWebView empties the container first, so this overlay is removed before
                    // the new WebView is added.
                    activity.setupWebView(container)
                }
            })
            errLayout.addView(Button(errLayout.context).apply {
                setText(R.string.action_back)
                setOnClickListener { activity.finish() }
            })
            container.addView(errLayout, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
    }

    /**
     * Reassigned by every setupWebView call; destroyWebView compares against it by identity to
     * tell the live WebView from a replaced one.
     */
    lateinit var web: WebView
    /**
     * Cleared whenever a WebView is created or destroyed and in onDestroy; voiceEvent, initTts and
     * dispatchPendingVoice do nothing while it is false.
     */
    @Volatile
    var pageReady = false
    /**
     * True once the current WebView has been destroyed, by destroyWebView or onDestroy; the
     * lifecycle callbacks check it before touching web.
     */
    var webDestroyed = false
    /**
     * Set in onStart and cleared in onStop, so voice retries and speech only happen while the
     * activity is started.
     */
    var started = false
    /**
     * Holds only the whitelisted fields of the intent's work, or null; the voice controller reads
     * it through a lambda each time it needs it.
     */
    var publicWorkData: JSONObject? = null
    // ── Voice state ──────────────────────────────────────────────────────
    var tts: TextToSpeech? = null
    var ttsReady = false
    lateinit var voiceController: VoiceRecognizer
    var voiceActive = false
    /**
     * Non-null while a voice turn waits to be retried; handed to the voice controller
     * once the activity is resumed and the page is ready.
     */
    var pendingVoiceFlag: Boolean? = null
    /**
     * Built once in onCreate and loaded again by every setupWebView call, including retries from
     * the error overlay.
     */
    var startUrl: String = ""
    /**
     * Device id hash captured in onCreate; setupWebView and initTts stop when
     * ApiClient.hashDeviceId() no longer returns the same value.
     */
    internal var currentAccount: String = ""
    var voiceTranscript: String = ""

    /**
     * IDs of public works known in the current Companion session.
     */
    val seenIds = hashSetOf<String>()
    /**
     * Text that initTts speaks once the engine is ready; onStop clears it.
     */
    var pendingSpeech: String = ""

    /** Auth listener that resets voice state on session events. */
    val voiceListener: () -> Unit = {
        if (::voiceController.isInitialized) {
            voiceController.release(false)
        }
    }

    /** Set while a permission request is out; ActivityCallbacks kind 24 clears it with the result. */
    var awaitingPermissionResult = false

    /** The permission answer, stored as the pending voice turn's flag that dispatchPendingVoice hands over. */
    var permissionGranted: Boolean? by this::pendingVoiceFlag

    // Permission request; a pending voice turn is retried once the result arrives.
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityCallbacks(24, this)::onActivityResult)

    /**
     * Runs from the permission result and from onResume. When any gate fails it returns without
     * clearing the flag, so the turn stays queued for the next call; only when every gate passes
     * is the flag cleared and handed over, exactly once.
     */
    fun dispatchPendingVoice() {
        val saved = pendingVoiceFlag ?: return
        if (!started || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !pageReady || webDestroyed || isFinishing || isDestroyed
        ) return
        pendingVoiceFlag = null
        if (::voiceController.isInitialized) {
            voiceController.handleRetry(saved)
        }
    }

    /**
     * Also serves as the overlay's retry action. If the device id hash differs from the one seen
     * in onCreate, the container is left untouched and nothing loads.
     */
    fun setupWebView(container: FrameLayout) {
        // Guard: bail if finishing or account changed
        if (isFinishing || isDestroyed || currentAccount != ApiClient.hashDeviceId()) return

        // Clear previous container content before adding new WebView
        // (prevents duplicate WebViews on retry)
        container.removeAllViews()

        // Reset state flags for the new WebView instance
        pageReady = false
        webDestroyed = false

        val wv = WebView(this)
        // Assigning web before loading means failure reports for this instance pass
        // destroyWebView's identity check, while reports from a replaced instance do not.
        web = wv
        wv.setBackgroundColor(Color.rgb(10, 20, 35)) // dark theme-friendly
        container.addView(wv, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Below API 26 the WebView draws with a software layer; from API 26 its renderer priority
        // is bound to the app's, and the true argument lets that priority drop while the view is
        // not visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
        }

        val settings = wv.settings
        // Scripts must run so the page can use the SahrawyNative bridge and receive voice events,
        // while DOM storage, file and content access, pop-up windows and mixed HTTP content stay
        // off.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.mediaPlaybackRequiresUserGesture = true

        // Explicit default cache mode.
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Disable third-party cookies so the embedded Companion page
        // cannot use cross-origin cookies (defense-in-depth).
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, false)

        // Inject native JS bridge
        wv.addJavascriptInterface(CompanionJsBridge(wv, container, this), "SahrawyNative")

        wv.webViewClient = CompanionWebViewClient(this, container)

        // Load the Companion index page
        wv.loadUrl(startUrl)
    }

    /**
     * Destroy the given WebView if it is the current one and remove it from the container.
     */
    fun destroyWebView(container: FrameLayout, failedWebView: WebView): Boolean {
        if (failedWebView !== web || webDestroyed) return false
        // The order matters: voice state is reset so the controller stops feeding the dead page,
        // and the bridge is removed and the view detached before destroy().
        pageReady = false
        webDestroyed = true
        voiceController.release(false)
        failedWebView.removeJavascriptInterface("SahrawyNative")
        container.removeView(failedWebView)
        failedWebView.destroy()
        return true
    }

    /** Forwards a voice event from the voice controller to the Companion page. */
    private fun voiceEvent(type: String, payload: JSONObject) {
        if (!pageReady || webDestroyed || isFinishing || isDestroyed) return
        val event = JSONObject().put("type", type).put("payload", payload)
        // The leading check skips the call when the page has not defined the handler. For type "t"
        // and payload {"a":1}, the script becomes
        // window.sahrawyVoiceEvent({"type":"t","payload":{"a":1}}), because JSONObject's string
        // form is a valid JavaScript object literal.
        web.evaluateJavascript("window.sahrawyVoiceEvent && window.sahrawyVoiceEvent($event);", null)
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Text-to-Speech (voice replies)
    // ══════════════════════════════════════════════════════════════════════

    fun initTts() {
        // The first call that passes the guard creates the engine. Its init callback sets the
        // language from LocalizedStrings, marks the engine ready and calls back in, which then
        // speaks pendingSpeech with QUEUE_FLUSH and drops anything still queued. If init fails,
        // ttsReady stays false, and because tts is no longer null, later calls neither speak nor
        // create another engine.
        if (!started || !pageReady || currentAccount != ApiClient.hashDeviceId()) return
        if (ttsReady) {
            tts?.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, "sahrawy-reply")
            return
        }
        if (tts == null) {
            tts = TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.language = Locale.forLanguageTag(LocalizedStrings.language)
                    ttsReady = true
                    initTts()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured first, so later account checks compare against the account that opened the
        // screen.
        currentAccount = ApiClient.hashDeviceId()
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        // Without a stored user id the activity closes before any view or voice controller exists.
        if (userId.isEmpty()) { finish(); return }
        // Pre-flight: only open the Companion from a well-formed HTTPS base URL.
        val parsedBase = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull()
        // A missing, malformed or plain-HTTP base URL closes the activity.
        if (parsedBase == null || !parsedBase.isHttps) {
            finish()
            return
        }
        val lang = if (LocalizedStrings.language == "en") "/companion-ai/index-en.html" else "/companion-ai/index.html"
        // Only the scheme, host and port of the base survive: its path is replaced by the chosen
        // page and any query or fragment is dropped, so a base with path /api/ and a query still
        // yields just /companion-ai/index-en.html for an English UI.
        startUrl = parsedBase
            .newBuilder()
            .encodedPath(lang)
            .query(null)
            .fragment(null)
            .build()
            .toString()
        // A missing extra becomes "", and JSONObject("") throws, so runCatching turns it into null
        // just as it does for malformed JSON.
        val parsedWork = runCatching {
            JSONObject(intent.getStringExtra("public_work").orEmpty())
        }.getOrNull()
        publicWorkData = parsedWork?.let { o ->
            val whitelist = listOf("id","title","english","year","rating","poster","kind")
            val clean = JSONObject()
            for (k in whitelist) { if (o.has(k)) clean.put(k, o.get(k)) }
            // Catalog IDs are alphanumeric; reject anything else.
            val cid = clean.optString("id")
            // optString returns "" for a missing id, and "" fails the {1,80} length. For example,
            // "ab_12-x" passes, while "ab 12" or an 81-character id turns the whole work into
            // null.
            if (Pattern.compile("[A-Za-z0-9_-]{1,80}").matcher(cid).matches()) clean else null
        }
        // Remember the ID of an accepted public work.
        publicWorkData?.optString("id")?.let { seenIds.add(it) }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        // SOFT_INPUT_ADJUST_RESIZE: resizes the content so the prompt input stays visible when the keyboard opens
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Pad the root for system insets so the WebView doesn't render behind them
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.rgb(10, 20, 35))

        // Status bar, navigation bar and display cutout insets become padding, and the insets are
        // returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }

        // Container for WebView (enables recovery by recreating the WebView)
        val webContainer = FrameLayout(this)
        webContainer.setBackgroundColor(Color.rgb(10, 20, 35))
        root.addView(webContainer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        setContentView(root)

        // Create the voice coordinator and subscribe to auth events
        voiceController = VoiceRecognizer(
            this,
            lifecycleScope,
            // Whether the page can currently take voice input
            { started && pageReady && !webDestroyed && !isFinishing && !isDestroyed },
            // Ask for the microphone when a voice turn lacks it (ActivityCallbacks kind 24 retries it)
            { permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO) },
            fetchReply(this),
            BridgeFunction(2, this, SahrawyActivity::class.java, "voiceEvent", "voiceEvent(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 2)::invokeVoiceEvent
        )
        // voiceListener is a val, so removeListener in onDestroy receives the same instance that
        // is added here.
        AuthSession.addListener(voiceListener)
        setupWebView(webContainer)
    }

    override fun onDestroy() {
        // Disable voice controller to prevent callbacks after WebView destruction.
        if (::voiceController.isInitialized) {
            voiceController.release(false)
            voiceController.destroyed = true
        }
        // Mark page as not ready
        pageReady = false
        // Unsubscribe auth listener
        AuthSession.removeListener(voiceListener)
        // Release TTS resources
        tts?.stop()
        tts?.shutdown()
        // Skipped when destroyWebView already tore this WebView down, so destroy() is never called
        // twice on one instance; runCatching absorbs any exception destroy() throws.
        if (::web.isInitialized && !webDestroyed) {
            val wv = web
            wv.removeJavascriptInterface("SahrawyNative")
            (wv.parent as? ViewGroup)?.removeView(wv)
            runCatching { wv.destroy() }
            webDestroyed = true
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (::web.isInitialized && !webDestroyed) {
            // Posting runs the retry after onResume returns, when the lifecycle check in
            // dispatchPendingVoice can see RESUMED.
            web.post { dispatchPendingVoice() }
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        if (::web.isInitialized && !webDestroyed) {
            // Resumes the WebView that onStop paused.
            web.onResume()
        }
    }

    override fun onStop() {
        // Stop voice input when going to the background
        if (::voiceController.isInitialized) {
            val vc = voiceController
            // For example, if voiceActive is true and vc.pendingPermissionSession is true, release
            // clears the permission wait but it is then restored and no event is sent, so the turn
            // can continue when the permission result arrives. In every other case, including when
            // no turn exists, the page gets a suspended event with reason background.
            val wasPending = voiceActive || pendingVoiceFlag != null
            val wasPermissionPending = wasPending && vc.pendingPermissionSession
            vc.release(false)
            if (wasPermissionPending) {
                // Preserve the permission wait state across the stop caused by the
                // system permission dialog.
                vc.pendingPermissionSession = true
            } else {
                vc.sendEvent("suspended", JSONObject().put("reason", "background"))
            }
        }
        started = false
        // Clearing the text and stopping the engine keeps a reply from being spoken after the
        // activity comes back to the foreground.
        pendingSpeech = ""
        tts?.stop()
        // Pause the WebView
        if (::web.isInitialized && !webDestroyed) {
            web.onPause()
        }
        super.onStop()
    }

    override fun shouldApplyRtlLayout(): Boolean = false

    override fun isConnectivityCheckEnabled(): Boolean = false
}
