/*
 * Gives page JavaScript a request entry point and sends answers back through window.SahrawyReply.
 * Incoming calls are filtered, then handed to the UI thread as a PlayerRunnable that carries this
 * bridge. Replies are written only while isReady still holds.
 */
package app.voice

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import app.comments.PlayerRunnable
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.ui.companion.SahrawyActivity
import org.json.JSONObject
import java.util.regex.Pattern

class CompanionJsBridge(
    val webView: WebView,
    val container: FrameLayout,
    val activity: SahrawyActivity,
) {
    val pendingIds = HashSet<String>()

    /**
     * True only while this bridge's WebView is still the activity's live one, the start page has
     * finished, nothing is being torn down, and the account still matches the hashed device id. A
     * replaced or stale WebView gets no replies.
     */
    fun isReady(): Boolean = activity.pageReady
        && webView === activity.web
        && !activity.webDestroyed
        && !activity.isFinishing
        && !activity.isDestroyed
        && activity.currentAccount == ApiClient.hashDeviceId()

    fun reply(code: Int, id: String, payload: JSONObject) {
        if (!isReady()) return
        webView.evaluateJavascript(
            "window.SahrawyReply(${JSONObject.quote(id)},$code,$payload);",
            null,
        )
    }

    /** After the login sheet: the page restarts for the account now signed in (onCreate loads it again). */
    fun onLoginResult(activity: SahrawyActivity) {
        if (!activity.isFinishing && !activity.isDestroyed) activity.recreate()
    }

    @JavascriptInterface
    fun request(id: String, action: String, raw: String) {
        // Ids must be 1 to 12 digits: "42" passes, while "4a" or a 13-digit id is dropped with no
        // reply.
        if (!Pattern.compile("[0-9]{1,12}").matcher(id).matches()) return
        // Payloads over 60,000 characters, and calls made before the page is ready, are dropped
        // silently.
        if (raw.length > 60_000 || !activity.pageReady) return
        activity.runOnUiThread(
            PlayerRunnable(
                owner = this,
                requestId = id,
                activity = activity,
                payload = raw,
                method = action,
            )
        )
    }
}
