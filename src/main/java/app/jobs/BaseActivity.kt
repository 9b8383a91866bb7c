/*
 * Base of the app's Kotlin screens: an AppCompatActivity whose base context is wrapped in the
 * chosen language before anything reads resources, so every screen shows the language that
 * LocalizedStrings holds and is laid out right-to-left unless that language is English.
 */
package app.jobs

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.library.LocalizedStrings

open class BaseActivity : AppCompatActivity() {

    /** The screen's reload, set by each screen and offered again when a load has failed. */
    var fallbackAction: (() -> Unit)? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocalizedStrings.createLocalizedContext(newBase))
    }
}
