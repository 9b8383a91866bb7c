/*
 * Base of the app's Kotlin screens: an AppCompatActivity whose base context is wrapped in the
 * chosen language before anything reads resources, so every screen shows the language that
 * LocalizedStrings holds and is laid out right-to-left unless that language is English.
 */
package app.jobs

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.library.LocalizedStrings

open class BaseActivity : AppCompatActivity() {

    /** The screen's reload, set by each screen and offered again when a load has failed. */
    var fallbackAction: (() -> Unit)? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocalizedStrings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen that lays itself out (e.g. a web page) keeps left-to-right in every language.
        if (!shouldApplyRtlLayout()) window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    /** Whether the screen is mirrored right-to-left when the language is not English. */
    open fun shouldApplyRtlLayout(): Boolean = true

    /** Whether the screen offers its fallbackAction again when connectivity comes back. */
    open fun isConnectivityCheckEnabled(): Boolean = true

    /** Whether a back swipe may close the screen; NetworkPolicyActivity turns it off. */
    open fun canSwipeBack(): Boolean = true
}
