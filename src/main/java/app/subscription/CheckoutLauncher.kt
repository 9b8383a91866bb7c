/*
 * Builds a checkout link and opens it in a browser app, returning whether the browser was
 * launched. The link comes from the remote subscription config or from the caller. It must parse
 * as HTTPS with no user info, otherwise the user sees an unavailable toast. Before launch, a
 * per-session return flag is written for signed-in users, and it is rolled back if no browser can
 * take the intent.
 */
package app.subscription

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.ads.AdManager
import app.artwork.ViewUtils
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object CheckoutLauncher {

    /**
     * The default argument is evaluated on each call, so the remote config is read at call time. A
     * rejected link or an invalid plan fails before any session state is touched.
     */
    fun openCheckout(
        activity: Activity,
        plan: String? = null,
        configuredUrl: String = defaultCheckoutUrl(),
    ): Boolean {
        val parsedUrl = configuredUrl.trim().toHttpUrlOrNull()
        val trustedUrl = if (
            parsedUrl != null && parsedUrl.isHttps &&
            parsedUrl.username.isEmpty() && parsedUrl.password.isEmpty()
        ) {
            // A non-null plan must be non-blank, at most 128 characters and free of control
            // characters. An empty plan is rejected here rather than sent as an empty parameter.
            if (plan != null && (plan.isBlank() || plan.length > 128 || plan.any { it.isISOControl() })) {
                null
            } else {
                // The fragment is dropped. Query names whose lowercase form is in
                // STRIPPED_QUERY_PARAMETERS are removed in any casing.
                val builder = parsedUrl.newBuilder().fragment(null)
                parsedUrl.queryParameterNames
                    .filter { it.lowercase(Locale.ROOT) in STRIPPED_QUERY_PARAMETERS }
                    .forEach { builder.removeAllQueryParameters(it) }
                if (plan != null) {
                    // Any existing page and plan values are replaced, so each appears exactly
                    // once; a null plan leaves both as configured.
                    builder.removeAllQueryParameters("page")
                        .addQueryParameter("page", "checkout")
                        .removeAllQueryParameters("plan")
                        .addQueryParameter("plan", plan)
                }
                builder.build().toString()
            }
        } else {
            null
        }
        if (trustedUrl == null) {
            ViewUtils.showToast(
                activity,
                activity.getString(R.string.checkout_unavailable)
            )
            return false
        }

        // The previous value is captured so a failed launch can restore it. The flag is only
        // written for signed-in users.
        val returnKey = SessionStore.accountKey(CHECKOUT_RETURN_KEY)
        val previousReturn = SessionStore.getString(returnKey, null)
        if (SessionStore.isLoggedIn()) {
            SessionStore.putString(returnKey, "1")
        }
        return try {
            // The selector limits resolution to apps in the browser category, so other handlers of
            // the link's domain are not chosen.
            val browserIntent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_APP_BROWSER)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trustedUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .apply { selector = browserIntent }
            activity.startActivity(intent)
            ViewUtils.showToast(activity, activity.getString(R.string.subscription_checkout_opened))
            true
        } catch (e: ActivityNotFoundException) {
            // Passing the saved value back, which may be null, undoes the flag set above.
            SessionStore.sp.edit().putString(returnKey, previousReturn).apply()
            ViewUtils.showToast(activity, activity.getString(R.string.subscription_checkout_browser_missing))
            false
        } catch (e: SecurityException) {
            SessionStore.sp.edit().putString(returnKey, previousReturn).apply()
            ViewUtils.showToast(activity, activity.getString(R.string.subscription_checkout_browser_missing))
            false
        }
    }

    /** Builds the checkout link from the remote config; relative paths resolve against the API origin. */
    private fun defaultCheckoutUrl(): String {
        val configured = AdManager.globalAdConfig.subscription.checkoutUrl.trim()
        if (configured.isEmpty()) return ""
        val isAbsolute = configured.startsWith("https://", ignoreCase = true) ||
            configured.startsWith("http://", ignoreCase = true)
        if (!isAbsolute) {
            // Protocol-relative links and other schemes are rejected.
            if (configured.startsWith("//")) return ""
            if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(configured)) return ""
        }
        val resolved = if (isAbsolute) {
            configured
        } else {
            val base = ServerConfigManager.apiConfig.baseUrl()
            val schemeIndex = base.indexOf("//")
            val pathIndex = if (schemeIndex >= 0) base.indexOf('/', schemeIndex + 3) else -1
            // The origin is everything before the first slash after the scheme's "//". The search
            // starts one character into the host. With no path, only trailing slashes are trimmed.
            val origin = if (pathIndex > 0) base.substring(0, pathIndex) else base.trimEnd('/')
            origin + "/" + configured.trimStart('/')
        }
        val url = resolved.toHttpUrlOrNull()
        // Links carrying a username or password resolve to an empty result, the same as a missing
        // config.
        return if (url != null && url.username.isEmpty() && url.password.isEmpty()) url.toString() else ""
    }

    private const val CHECKOUT_RETURN_KEY = "subscription_checkout_return"

    /**
     * Credential-like query names (lowercase) that never leave the app in a link opened in the
     * browser; the names are of our choosing.
     */
    private val STRIPPED_QUERY_PARAMETERS = setOf(
        "token", "access_token", "refresh_token", "session", "session_key", "user_key", "key", "auth", "password",
    )

}
